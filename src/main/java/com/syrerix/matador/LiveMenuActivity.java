/*
 * Shows a carousel of live-TV categories and lets the user drill into them. With no CATEGORY extra
 * it builds the top level: a Favorites entry when the fav_channel table has a row, then the shared
 * Global.liveList, which LoadCategoriesTask fetches once if it is empty. With a CATEGORY extra it
 * shows that category's children instead. Choosing an item by click, Enter or centre key, or touch
 * opens LivePlayer when the item has no children. Otherwise it opens a new instance of this
 * activity for that item, so each level of the tree is its own activity on the back stack.
 */
package com.syrerix.matador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ViewHelper;

public class LiveMenuActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter and for all three selection paths; carousel positions index
     * straight into it. Items are appended only in onCreate or in onPostExecute, and both run on
     * the main thread.
     */
    public final ArrayList<Category> categories = new ArrayList<>();
    public CarouselView carousel;
    public CategoryAdapter adapter;
    public ImageView backgroundView;
    public TextView titleView;
    public TextView nameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_carousal);

        backgroundView = findViewById(R.id.background);

        // The live background URL is set by LoginTask only when the login response has one;
        // without it the layout's own background stays.
        if (Global.bg_live != null && Global.bg_live.length() > 0) {
            Glide.with(LiveMenuActivity.this)
                    .load(Global.bg_live)
                    .into(backgroundView);
        }

        carousel = findViewById(R.id.vod_carousel_view);
        titleView = findViewById(R.id.title);
        nameView = findViewById(R.id.name);

        FlatMerryGoRoundTransformer transformer = new FlatMerryGoRoundTransformer();
        carousel.setTransformer(transformer);
        // The carousel is finite, and onKeyDown keeps its own scrolling within 0..size-1.
        carousel.setInfinite(false);
        carousel.setClickToScroll(false);
        transformer.setViewPerspective(0.001);
        transformer.setNumPies(8);

        // Null is treated as the top level; a non-null category is shown through its children.
        Category category = (Category) getIntent().getSerializableExtra("CATEGORY");

        if (category == null) {

            titleView.setText("Matador Live");

            // Only the existence of a favourite matters, so limit 1 fetches at most one row. The
            // Favorites entry is added before anything else so it sits at position 0.
            Cursor cursor = Global.db.sqliteDatabase.rawQuery("select * from fav_channel limit 1", null);

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                Category favorite = new Category();
                // Id 0 marks this built-in entry; onBindViewHolder uses it to pick the favorites
                // placeholder. No children are added to it here.
                favorite.id = 0;
                favorite.title = "Favorites";
                categories.add(favorite);
            }
            cursor.close();

            // The parsed list is cached in Global.liveList, so only the first top-level visit
            // after a login, which clears it, waits on the network. While that load runs, the
            // carousel shows only Favorites, if present.
            if (Global.liveList.isEmpty()) {

                LoadCategoriesTask task = new LoadCategoriesTask();
                task.execute();

            } else {

                categories.addAll(Global.liveList);
            }

        } else {

            categories.addAll(category.categories);
            titleView.setText(category.title);
        }

        adapter = new CategoryAdapter();
        carousel.setAdapter(adapter);
        // Selection changes only the name label.
        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter carouselAdapter) {

                Category selected = categories.get(position);

                nameView.setText(selected.title);
            }

            @Override
            public void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter carouselAdapter) {
            }
        });

        carousel.setOnItemClickListener((parent, itemView, position, id) -> {

            // Acts on the carousel's current item rather than on the clicked position argument.
            Category selected = categories.get(carousel.getCurrentPosition());

            if (selected != null) {

                // An empty child list marks a leaf, which opens LivePlayer with it. A branch opens
                // another menu level, and that activity reads the branch from the CATEGORY extra
                // in its onCreate.
                if (selected.categories.isEmpty()) {

                    Intent intent = new Intent(this, LivePlayer.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("CATEGORY", selected);
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(this, LiveMenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("CATEGORY", selected);
                    startActivity(intent);
                }
            }
        });

        View btnBack = findViewById(R.id.btnBack);
        // Any touch, including the first ACTION_DOWN, finishes the activity.
        btnBack.setOnTouchListener((v, event) -> {
            finish();
            return false;
        });

        carousel.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Remote keys drive the carousel here: Enter and centre open the current item, and left
        // and right step one place.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Same leaf-or-branch choice as the click listener.
                Category category = categories.get(carousel.getCurrentPosition());

                if (category != null) {

                    if (category.categories.isEmpty()) {

                        Intent intent = new Intent(this, LivePlayer.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", category);
                        startActivity(intent);

                    } else {

                        Intent intent = new Intent(this, LiveMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", category);
                        startActivity(intent);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Stepping is bounds-checked. With 5 categories, right at position 4 and left at
                // position 0 both do nothing, but the key is still consumed.
                int position = carousel.getCurrentAdapterPosition();
                if (position > 0) {
                    carousel.smoothScrollToPosition(position - 1);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                position = carousel.getCurrentAdapterPosition();
                if (position < categories.size() - 1) {
                    carousel.smoothScrollToPosition(position + 1);
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Binds categories to square image cards; each card's size and touch listener are set in code.
     */
    public final class CategoryAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View  itemView = inflater.inflate(R.layout.carousal_item, parent, false);

            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;

            Category category = categories.get(position);

            // The Favorites entry uses the favorites drawable as its placeholder; every other
            // entry uses the logo.
            if (category.id == 0) {

                Glide.with(holder.itemView.getContext())
                        .load(category.image)
                        .placeholder(R.drawable.favorites)
                        .into(holder.imageView);

            } else {

                Glide.with(holder.itemView.getContext())
                        .load(category.image)
                        .placeholder(R.drawable.logo)
                        .into(holder.imageView);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                ViewHelper.applyLollipopStyle(holder.imageView);
            }

            // A new listener on each bind captures the bound position, replacing the one left by
            // the card's earlier use when views are recycled.
            holder.itemView.setOnTouchListener(new ItemTouchListener(position));
        }

        @Override
        public int getItemCount() {

            if (categories != null) {

                return categories.size();
            }

            return 0;
        }

        public final class CategoryViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageView;

            public CategoryViewHolder(View itemView) {

                super(itemView);

                imageView = itemView.findViewById(R.id.image);
                RelativeLayout container = itemView.findViewById(R.id.container);

                ViewGroup.LayoutParams params = container.getLayoutParams();

                DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
                // The square side is 60% of the screen height. Multiplying before dividing keeps
                // integer precision: a 1080-pixel-high screen gives 1080 * 6 / 10 = 648 pixels.
                int size = metrics.heightPixels * 6 / 10;

                params.width = size;
                params.height = size;

                container.setLayoutParams(params);
            }
        }

        public final class ItemTouchListener implements View.OnTouchListener {

            public final int position;

            public ItemTouchListener(int position) {

                this.position = position;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the finger lift acts; other actions return false so the view's own touch
                // handling still runs. Unlike the click and key paths, these intents carry no
                // NO_ANIMATION flag.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    Category category = categories.get(position);

                    if (category != null) {

                        Context context = LiveMenuActivity.this;

                        if (category.categories.isEmpty()) {

                            Intent intent = new Intent(context, LivePlayer.class);
                            intent.putExtra("CATEGORY", category);
                            context.startActivity(intent);

                        } else {

                            Intent intent = new Intent(context, LiveMenuActivity.class);
                            intent.putExtra("CATEGORY", category);
                            context.startActivity(intent);
                        }
                    }

                    return true;
                }

                return false;
            }
        }
    }

    /**
     * Fetches the live category tree as a JSON array of objects with id, name and icon, plus an
     * optional list of children of the same shape.
     */
    @SuppressWarnings("deprecation")
    public final class LoadCategoriesTask extends AsyncTask<String, Void, Boolean> {

        // Parsed off the UI thread; only a whole load reaches Global.liveList, in onPostExecute.
        private final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                String content = Global.getLiveCategories();

                // A null body is a failed load, like any parse error below.
                if (content == null) return false;

                JSONArray array = new JSONArray(content);

                for (int index = 0; index < array.length(); index++) {

                    Category category = new Category();

                    JSONObject data = array.getJSONObject(index);

                    // getInt and getString throw when a key is missing, so one malformed item
                    // fails the whole load through the catch.
                    category.id = data.getInt("id");
                    category.title = data.getString("name");
                    category.image = data.getString("icon");

                    // Children are parsed without their own list key, so this JSON yields at most
                    // two levels of menu.
                    if (data.has("list")) {

                        JSONArray children = data.getJSONArray("list");

                        for (int childIndex = 0; childIndex < children.length(); childIndex++) {

                            JSONObject childData = children.getJSONObject(childIndex);

                            Category child = new Category();

                            child.id = childData.getInt("id");
                            child.title = childData.getString("name");
                            child.image = childData.getString("icon");

                            category.categories.add(child);
                        }
                    }

                    loaded.add(category);
                }

                return true;

            } catch (Exception e) {
                // do nothing
            }

            return false;
        }

        /**
         * Runs on the main thread after onCreate has returned, so adapter is already assigned even
         * though the task starts before it is created.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // A failed load caches nothing, so a later visit loads again. Global.liveList is
            // filled once, even when a second menu loaded meanwhile. The adapter reads
            // categories, so notifyDataSetChanged is needed for the new items to appear.
            if (result && Global.liveList.isEmpty()) Global.liveList.addAll(loaded);
            categories.addAll(Global.liveList);

            adapter.notifyDataSetChanged();
        }
    }
}
