/*
 * Shows movie categories in a carousel and opens the chosen one. A category with children opens as
 * another menu of those children, and a category without children opens MovieActivity. Started
 * without a CATEGORY extra, it builds the top level: a Favorites entry when the fav_movies table
 * has any row, a New Movies entry, then the server categories cached in Global.movieList, which
 * LoadCategoriesTask loads on first use. With a CATEGORY extra it lists that category's children
 * instead. The adapter, the selection listener, the key handler and the touch listeners all index
 * the one categories list by carousel position.
 */
package com.syrerix.matador;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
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

public class MovieMenuActivity extends AppCompatActivity {

    public CarouselView carousel;
    public CategoryAdapter adapter;

    public TextView titleText;
    public TextView nameLabel;
    public ImageView backgroundImage;

    /**
     * Filled in onCreate, and at top level also by LoadCategoriesTask. The built-in entries come
     * first, so loaded categories sit one or two places further on.
     */
    public final ArrayList<Category> categories = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_carousal);

        backgroundImage = findViewById(R.id.background);
        // Only a non-empty Global.bg_movies replaces the background image from the layout.
        if (Global.bg_movies != null && Global.bg_movies.length() > 0)
            Glide.with(this).load(Global.bg_movies).into(backgroundImage);

        carousel = findViewById(R.id.vod_carousel_view);
        titleText = findViewById(R.id.title);
        nameLabel = findViewById(R.id.name);

        FlatMerryGoRoundTransformer transformer = new FlatMerryGoRoundTransformer();
        carousel.setTransformer(transformer);
        // Non-infinite scrolling keeps each carousel position equal to an index in categories,
        // which the selection listener and onKeyDown use directly.
        carousel.setInfinite(false);
        carousel.setClickToScroll(false);
        transformer.setViewPerspective(0.001);
        transformer.setNumPies(8);

        Category category = (Category) getIntent().getSerializableExtra("CATEGORY");
        if (category == null) {
            titleText.setText("Matador Movies");
            // The limit of 1 makes this a check for any favorite at all; only the row count is
            // read.
            Cursor cursor = Global.db.sqliteDatabase.rawQuery("select * from fav_movies limit 1", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Category favorites = new Category();
                // Ids 0 and -1 mark the two built-in entries. Neither gets children, so choosing
                // either opens MovieActivity.
                favorites.id = 0;
                favorites.title = "Favorites";
                favorites.image = "file:///android_asset/img/favorites.png";
                categories.add(favorites);
            }
            cursor.close();

            Category movieNew = new Category();
            movieNew.id = -1;
            movieNew.title = "New Movies";
            movieNew.image = "file:///android_asset/img/new_update.png";
            categories.add(movieNew);

            // When the cache is empty, the task appends later. Its onPostExecute runs on the UI
            // thread after onCreate returns, so the adapter created below already exists when it
            // calls notifyDataSetChanged.
            if (Global.movieList.isEmpty()) {
                LoadCategoriesTask task = new LoadCategoriesTask();
                task.execute();
            } else {
                categories.addAll(Global.movieList);
            }

        } else {
            // A nested menu shows only the children, without Favorites or New Movies.
            categories.addAll(category.categories);
            titleText.setText(category.title);
        }

        adapter = new CategoryAdapter();

        carousel.setAdapter(adapter);
        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselView carousel, int position, int adapterPosition, RecyclerView.Adapter adapter) {
                Category category = categories.get(position);
                nameLabel.setText(category.title);
            }

            @Override
            public void onItemDeselected(CarouselView carousel, int position, int adapterPosition, RecyclerView.Adapter adapter) {
            }
        });
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finishes on the first touch event of any kind, so the press itself, not its
                // release, closes the menu.
                finish();
                return false;
            }
        });

        carousel.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The top level always holds New Movies, and this activity opens itself only for a
                // category with children, so the list is not empty here.
                Category selected = categories.get(carousel.getCurrentPosition());
                if (selected != null) {
                    // A category without children leads to the movie list, and one with children
                    // leads to another instance of this menu. The touch listener below applies the
                    // same rule, and both skip the transition animation.
                    if (selected.categories.isEmpty()) {
                        Intent intent = new Intent(this, MovieActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", selected);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MovieMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", selected);
                        startActivity(intent);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                int position = carousel.getCurrentPosition();
                // The bounds keep the scroll inside the list: at position 0 LEFT does nothing, and
                // with three entries at position 2 RIGHT does nothing.
                if (position > 0)
                    carousel.smoothScrollToPosition(position - 1);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int position = carousel.getCurrentPosition();
                if (position < categories.size() - 1)
                    carousel.smoothScrollToPosition(position + 1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reads the outer categories list directly, so anything that appends to it must call
     * notifyDataSetChanged, as LoadCategoriesTask does.
     */
    public final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemViewHolder> {

        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            public final ImageView thumbnail;

            public ItemViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.image);
                RelativeLayout layout = view.findViewById(R.id.container);
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
                // Each item is a square 60% of the screen height, multiplied before dividing: 1080
                // px high gives 1080 * 6 / 10 = 648 px on each side.
                params.height = params.width = metrics.heightPixels * 6/ 10;
                layout.setLayoutParams(params);
            }
        }

        @Override
        public int getItemCount() {
            return (categories != null) ? categories.size() : 0;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.carousal_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            final Category category = categories.get(position);
            // The logo shows until the image loads. image holds either an asset path set in
            // onCreate or the icon value from the server.
            Glide.with(holder.itemView.getContext()).load(category.image).placeholder(R.drawable.logo).into(holder.thumbnail);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ViewHelper.applyLollipopStyle(holder.thumbnail);
            }
            // A new listener is made on each bind, so it always carries the position the holder is
            // bound to now.
            holder.itemView.setOnTouchListener(new ItemTouchListener(position));
        }

        public final class ItemTouchListener implements View.OnTouchListener {

            public final int position;
            public ItemTouchListener(int position) {
                this.position = position;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release opens the entry and consumes the event; other actions pass
                // through.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MovieMenuActivity activity = MovieMenuActivity.this;
                    final Category category = activity.categories.get(position);
                    if (category != null) {
                        if (category.categories.isEmpty()) {
                            Intent intent = new Intent(activity, MovieActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("CATEGORY", category);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, MovieMenuActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("CATEGORY", category);
                            activity.startActivity(intent);
                        }
                     }
                    return true;
                }
                return false;
            }

        }
    }
    /**
     * The task is an inner class and holds the activity, which is what the lint warning is about.
     * It writes to the activity's categories and adapter.
     */
    @SuppressLint("StaticFieldLeak")
    public final class LoadCategoriesTask extends AsyncTask<String, String, Boolean> {
        // Parsed off the UI thread; only a whole load reaches Global.movieList, in onPostExecute.
        private final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() {
            // onPreExecute runs on the UI thread, so this replaces the main thread's StrictMode
            // policy with one that permits everything, and that policy stays in force after the
            // task ends.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        @Override
        public Boolean doInBackground(String... strings) {
            try {
                // A null response counts as a failed load.
                String content = Global.getMovieCategories();
                if (content == null) return false;
                // Expects an array of objects with id, name and icon, plus an optional list of
                // children with the same keys. Only one level of children is read, and any list
                // inside a child is ignored.
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    Category category = new Category();

                    JSONObject jsonObject = array.getJSONObject(i);
                    // getInt/getString throw when a key is missing. That ends the whole loop, and
                    // nothing is cached.
                    category.id = jsonObject.getInt("id");
                    category.title = jsonObject.getString("name");
                    category.image = jsonObject.getString("icon");

                    if (jsonObject.has("list")) {
                        JSONArray children = jsonObject.getJSONArray("list");
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject childObject = children.getJSONObject(j);
                            Category child = new Category();
                            child.id = childObject.getInt("id");
                            child.title = childObject.getString("name");
                            child.image = childObject.getString("icon");
                            category.categories.add(child);
                        }
                    }

                    loaded.add(category);
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A failed load caches nothing, so a later menu loads again.
            if (result && Global.movieList.isEmpty()) Global.movieList.addAll(loaded);
            // The cache holds either this load or one that filled it first; the isEmpty check
            // keeps both from being appended. After a failure it may be empty, leaving only the
            // built-in entries.
            categories.addAll(Global.movieList);
            adapter.notifyDataSetChanged();
        }
    }


}
