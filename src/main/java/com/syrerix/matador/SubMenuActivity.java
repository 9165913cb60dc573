/*
 * Shows the sub-categories of a Category received as the "CATEGORY" extra in a non-wrapping
 * carousel, and opens the live player, movie or series screen for the chosen one. Touch and D-pad
 * follow the same rule: types 1, 2 and 3 map to LivePlayer, MovieActivity and SerieActivity, and
 * any other type opens nothing. The categories list feeds both the adapter and the key handling,
 * and carousel positions are used directly as list indices.
 */
package com.syrerix.matador;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.syrerix.matador.model.Category;

import java.util.ArrayList;

import unnamed.ViewHelper;

public class SubMenuActivity extends AppCompatActivity {
    /**
     * Parent category whose categories field fills the carousel.
     */
    public Category category;
    public CarouselView carousel;
    public final ArrayList<Category> categories = new ArrayList<Category>();
    public ImageView background;

    public final class CategoryAdapter extends RecyclerView.Adapter<SubMenuActivity.CategoryAdapter.CategoryViewHolder> {

        /**
         * Holds the adapter position from bind time; on release it launches the sub-category at
         * that index.
         */
        public final class CategoryTouchListener implements View.OnTouchListener {

            public final int position;

            public CategoryTouchListener(int position) {
                this.position = position;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP launches, so one press and release opens one screen; the event is
                // consumed even when the item is null.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final Category category = categories.get(position);
                    if (category != null) {
                        final Context context = SubMenuActivity.this;
                        final Intent intent = category.type == 1 ? new Intent(context, LivePlayer.class) :
                                category.type == 2 ? new Intent(context, MovieActivity.class) :
                                        category.type == 3 ? new Intent(context, SerieActivity.class) : null;
                        // For an unknown type the touch is not consumed and nothing opens.
                        if (intent == null) {
                            return false;
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The sub-category itself becomes the next screen's "CATEGORY" extra, so
                        // Category must be Serializable, as onCreate reads it.
                        intent.putExtra("CATEGORY", category);
                        context.startActivity(intent);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        public final class CategoryViewHolder extends RecyclerView.ViewHolder {
            public final ImageView image;

            public CategoryViewHolder(View view) {
                super(view);
                this.image = view.findViewById(R.id.image);

                final RelativeLayout container = view.findViewById(R.id.container);
                final ViewGroup.LayoutParams lp = container.getLayoutParams();
                // Each cell is a square 60% of the screen height, multiplying before dividing to
                // keep integer precision; a height of 1080 px gives 648 px per side.
                lp.width = lp.height = (view.getContext().getResources().getDisplayMetrics().heightPixels * 6) / 10;
                container.setLayoutParams(lp);
            }
        }

        @NonNull
        @Override
        public SubMenuActivity.CategoryAdapter.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.carousal_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            final Category category = categories.get(position);
            // The logo shows until the category image loads.
            Glide.with(holder.itemView.getContext())
                    .load(category.image)
                    .placeholder(R.drawable.logo)
                    .into(holder.image);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ViewHelper.applyLollipopStyle(holder.image);

            // The listener is replaced on every bind, so recycled holders carry their current
            // position.
            holder.itemView.setOnTouchListener(new CategoryTouchListener(position));
        }

        @Override
        public int getItemCount() {
            int size = 0;
            if (categories != null)
                size = categories.size();
            return size;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the screen closes before inflating any layout; the return stops
        // onCreate from touching a null category.
        category = (Category) getIntent().getSerializableExtra("CATEGORY");
        if(category == null){
            finish();
            return;
        }

        setContentView(R.layout.layout_carousal);

        background = findViewById(R.id.background);
        // The background loads only when the category provides a non-empty one.
        if(category.background != null && category.background.length() > 0) {
            Glide.with(this)
                    .load(category.background)
                    .into(background);
        }

        final TextView title = findViewById(R.id.title);
        title.setText(category.title);

        carousel = findViewById(R.id.vod_carousel_view);
        final FlatMerryGoRoundTransformer transformer = new FlatMerryGoRoundTransformer();
        carousel.setTransformer(transformer);
        // No wrapping keeps positions at 0..size-1 for onKeyDown, and with scroll-on-click off a
        // tap is left to CategoryTouchListener.
        carousel.setInfinite(false);
        carousel.setClickToScroll(false);

        transformer.setViewPerspective(0.002);
        transformer.setNumPies(8);

        // Items are copied before the adapter is set, so the first layout sees all of them;
        // category.categories must be non-null.
        categories.addAll(category.categories);
        final CategoryAdapter adapter = new CategoryAdapter();
        carousel.setAdapter(adapter);

        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@NonNull CarouselView parent, int position, int adapterPosition, @NonNull RecyclerView.Adapter adapter) {
            }
            @Override
            public void onItemDeselected(@NonNull CarouselView parent, int position, int adapterPosition, @NonNull RecyclerView.Adapter adapter) {
            }
        });

        // Any touch, even a press, closes the screen.
        this.findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // Focus starts on the carousel for remote navigation.
        carousel.requestFocus();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:{
                // Uses the centred item; null entries and unknown types open nothing, but the key
                // is still consumed.
                final Category category = categories.get(carousel.getCurrentPosition());
                if (category != null) {
                    final Intent intent = category.type == 1 ? new Intent(this, LivePlayer.class) :
                                     category.type == 2 ? new Intent(this, MovieActivity.class) :
                                     category.type == 3 ? new Intent(this, SerieActivity.class) : null;
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", category);
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Moves one item left and stops at index 0; the key is consumed even at the edge, so
            // it never falls through to default handling.
            case KeyEvent.KEYCODE_DPAD_LEFT:{
                int p = carousel.getCurrentPosition();
                if(p > 0)
                    carousel.smoothScrollToPosition(--p);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int p = carousel.getCurrentPosition();
                // Stops at the last index: with 5 items, position 4 stays put.
                if(p < categories.size() - 1)
                    carousel.smoothScrollToPosition(++p);
                return true;
            }
        }
        // All other keys, including back, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
