// Stands in for com.gtomato.android.ui.widget.CarouselView of the gtomato carousel library, which no
// package registry reachable here serves. Written from this app's callers (LiveMenuActivity,
// MovieMenuActivity, SerieMenuActivity, SubMenuActivity) only: a horizontal RecyclerView that keeps
// a current position (never infinite, so position == adapter position), centres it and lets a
// FlatMerryGoRoundTransformer lay the other items out round it.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;

public class CarouselView extends RecyclerView {

    public interface OnItemSelectedListener {
        void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);
    }

    public interface OnItemClickListener {
        void onItemClick(CarouselView parent, View itemView, int position, int adapterPosition);
    }

    private FlatMerryGoRoundTransformer transformer;
    private boolean clickToScroll = true;
    private int currentPosition = NO_POSITION;
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private Adapter<?> observedAdapter;
    private boolean dragged;

    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() { // notifyDataSetChanged()
            syncCurrentPosition();
        }
    };

    public CarouselView(Context context) { this(context, null); }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(@NonNull State state, @NonNull int[] extraLayoutSpace) {
                // Items beside the visible strip are laid out too, as the transformer pulls them in.
                extraLayoutSpace[0] = getWidth();
                extraLayoutSpace[1] = getWidth();
            }
        });
        // The first and the last item get room on their outer side so that they too can stand centred.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                int position = parent.getChildLayoutPosition(view);
                int last = state.getItemCount() - 1;
                if (position != 0 && position != last) return;
                // The layout manager's size, as it may be measuring the carousel right now.
                int width = getLayoutManager().getWidth();
                if (view.getMeasuredWidth() == 0) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    view.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                            lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                                    : MeasureSpec.makeMeasureSpec(getLayoutManager().getHeight(), MeasureSpec.AT_MOST));
                }
                int side = Math.max(0, (width - view.getMeasuredWidth()) / 2);
                if (position == 0) outRect.left = side;
                if (position == last) outRect.right = side;
            }
        });
        // The activities move the carousel with the D-pad themselves, so its items take no focus.
        setFocusable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setTransformer(FlatMerryGoRoundTransformer transformer) {
        this.transformer = transformer;
        requestLayout();
    }

    public void setInfinite(boolean infinite) {
        // Infinite mode throws here, unlike the gtomato library's CarouselView, which supports
        // looping without end.
        if (infinite) throw new UnsupportedOperationException("this CarouselView stand-in has no infinite mode");
    }

    public void setClickToScroll(boolean clickToScroll) {
        this.clickToScroll = clickToScroll;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getCurrentAdapterPosition() {
        return currentPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
        if (listener != null && currentPosition != NO_POSITION) {
            listener.onItemSelected(this, currentPosition, currentPosition, getAdapter());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (observedAdapter != null) observedAdapter.unregisterAdapterDataObserver(dataObserver);
        observedAdapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(dataObserver);
        currentPosition = NO_POSITION;
        super.setAdapter(adapter);
        syncCurrentPosition();
    }

    /** Makes position the current one at once (telling the listener), then scrolls it to the centre. */
    @Override
    public void smoothScrollToPosition(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) return;
        select(position);
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) return;
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return CarouselView.this.getWidth() / 2 - (view.getLeft() + view.getRight()) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(v -> {
            int position = getChildAdapterPosition(v);
            if (position == NO_POSITION) return;
            if (clickToScroll) smoothScrollToPosition(position);
            if (onItemClickListener != null) onItemClickListener.onItemClick(this, v, position, position);
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) invalidateItemDecorations(); // the end items' room depends on the width
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        transformChildren();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transformChildren();
    }

    /** After a drag or fling the item nearest the centre becomes current and is pulled to the centre. */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) dragged = true;
        if (state != SCROLL_STATE_IDLE || !dragged) return;
        dragged = false;
        View nearest = null;
        int nearestDx = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int dx = getWidth() / 2 - (child.getLeft() + child.getRight()) / 2;
            if (nearest == null || Math.abs(dx) < Math.abs(nearestDx)) {
                nearest = child;
                nearestDx = dx;
            }
        }
        if (nearest == null) return;
        int position = getChildAdapterPosition(nearest);
        if (position != NO_POSITION) select(position);
        if (nearestDx != 0) smoothScrollBy(-nearestDx, 0);
    }

    private void transformChildren() {
        if (transformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) continue;
            float offset = ((child.getLeft() + child.getRight()) / 2f - getWidth() / 2f) / child.getWidth();
            transformer.transform(child, offset);
        }
    }

    /** Position 0 becomes current once there are items; a current position past the end moves back. */
    private void syncCurrentPosition() {
        Adapter<?> adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            if (currentPosition != NO_POSITION) {
                int old = currentPosition;
                currentPosition = NO_POSITION;
                if (onItemSelectedListener != null) onItemSelectedListener.onItemDeselected(this, old, old, adapter);
            }
        } else if (currentPosition == NO_POSITION) {
            select(0);
        } else if (currentPosition >= count) {
            select(count - 1);
        }
    }

    private void select(int position) {
        int old = currentPosition;
        if (old == position) return;
        currentPosition = position;
        if (onItemSelectedListener == null) return;
        if (old != NO_POSITION) onItemSelectedListener.onItemDeselected(this, old, old, getAdapter());
        onItemSelectedListener.onItemSelected(this, position, position, getAdapter());
    }
}
