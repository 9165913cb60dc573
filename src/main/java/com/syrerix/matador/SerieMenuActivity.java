/*
 * Presents series categories in a flat carousel. Without a "CATEGORY" extra it is the root menu: a
 * Favorites entry (id 0) when the fav_series table has any row, a fixed "Latest Series" entry (id
 * -1), then the top-level categories. These come from the cached Global.serieList or from one
 * CategoryLoader fetch. With the extra it lists that category's children. The categories list is
 * shared by the adapter, the key handler and the touch listeners, so a carousel position indexes
 * it directly. Touching an entry opens another SerieMenuActivity for an entry with children and
 * SerieActivity otherwise.
 */
package com.syrerix.matador;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ViewHelper;

public class SerieMenuActivity extends AppCompatActivity {

    /**
     * On the root menu the fixed entries come first, so loaded categories start at index 1 or 2.
     */
    public final ArrayList<Category> categories = new ArrayList<>();

    public ImageView backgroundView;

    public CarouselView carousel;
    public TextView titleView;

    public CategoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_carousal);

        backgroundView = findViewById(R.id.background);
        // The background is loaded only for a non-empty URL; otherwise the layout's own image
        // stays.
        if(Global.bg_series != null && Global.bg_series.length() > 0) {
            Glide.with(this).load(Global.bg_series).into(backgroundView);
        }

        carousel = findViewById(R.id.vod_carousel_view);
        titleView = findViewById(R.id.title);

        FlatMerryGoRoundTransformer transformer = new FlatMerryGoRoundTransformer();
        carousel.setTransformer(transformer);
        // The carousel has fixed ends; onKeyDown likewise stops at index 0 and at
        // categories.size()-1.
        carousel.setInfinite(false);
        carousel.setClickToScroll(false);
        transformer.setViewPerspective(0.002);
        transformer.setNumPies(8);

        Category category = (Category) getIntent().getSerializableExtra("CATEGORY");

        if(category == null) {
            titleView.setText("Matador Series");

            // "limit 1" makes this only an existence check: Favorites appears once if there is at
            // least one favorite series.
            Cursor mCursor = Global.db.sqliteDatabase.rawQuery("select * from fav_series limit 1", null);
            mCursor.moveToFirst();
            // getCount is checked rather than the result of moveToFirst, which is false on an
            // empty cursor.
            if(mCursor.getCount() > 0) {
                Category category1 = new Category();
                category1.id = 0;
                category1.title = "Favorites";
                category1.image = "file:///android_asset/img/favorites.png";
                categories.add(category1);
            }
            mCursor.close();

            Category category2 = new Category();
            category2.id = -1;
            category2.title = "Latest Series";
            category2.image = "file:///android_asset/img/new_update.png";
            categories.add(category2);

            // CategoryLoader's onPostExecute runs on the UI thread after onCreate returns, so the
            // adapter created below is ready when it calls notifyDataSetChanged.
            if(Global.serieList.isEmpty()) {
                new CategoryLoader().execute();
            }
            else{
                categories.addAll(Global.serieList);
            }
        }
        else{
            // A submenu shows only the children, with no Favorites or Latest entries; children
            // built by CategoryLoader have no children of their own.
            categories.addAll(category.categories);
            titleView.setText(category.title);
        }

        adapter = new CategoryAdapter();
        carousel.setAdapter(adapter);
        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter) {
                Category category = categories.get(position);
            }

            @Override
            public void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter) {

            }
        });

        // Finishes on the first touch event of any kind and lets it pass on by returning false.
        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // Focuses the carousel so D-pad keys reach onKeyDown handling.
        carousel.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                // Enter and D-pad center always open SerieActivity, even for an entry with
                // children, whereas a touch on such an entry opens a submenu.
                Category category = categories.get(carousel.getCurrentPosition());
                if(category == null) return true;
                Intent intent = new Intent(SerieMenuActivity.this, SerieActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                int position = carousel.getCurrentPosition();
                // Left and right move one step and stop at the ends; both keys are consumed even
                // when no scroll happens.
                if(position > 0) {
                    carousel.smoothScrollToPosition(position-1);
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                int position = carousel.getCurrentPosition();
                if(position < categories.size()-1) {
                    carousel.smoothScrollToPosition(position+1);
                }
                return true;
            }

            default:
                break;
        }
        // All other keys, including Back, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads two levels: top categories and their "list" children. Children get no further nesting.
     * Only a whole load reaches Global.serieList, on the UI thread, so after a parse failure later
     * root menus load again.
     */
    public final class CategoryLoader extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled on the background thread and merged into the shared lists only in onPostExecute,
         * so the background thread never touches the lists the UI reads.
         */
        private final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... strings) {
            try {
                String content = Global.getSerieCategories();
                // A null response returns false, leaving the cache empty so a later root menu
                // tries again.
                if(content == null) return false;

                JSONArray root = new JSONArray(content);
                for(int i = 0; i < root.length(); i++){
                    Category category = new Category();
                    JSONObject object = root.getJSONObject(i);
                    category.id = object.getInt("id");
                    category.title = object.getString("name");
                    category.image = object.getString("icon");
                    // "list" is optional; each child needs id, name and icon, and one bad child
                    // fails the whole load.
                    if(object.has("list")){
                        JSONArray children = object.getJSONArray("list");
                        for(int j = 0; j < children.length(); j++){
                            JSONObject item = children.getJSONObject(j);
                            Category child = new Category();
                            child.id = item.getInt("id");
                            child.title = item.getString("name");
                            child.image = item.getString("icon");
                            category.categories.add(child);
                        }
                    }
                    loaded.add(category);
                }
                return true;
            } catch (Exception ignored) { }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Appends after the fixed entries whatever Global.serieList holds.
            if (result && Global.serieList.isEmpty()) Global.serieList.addAll(loaded);
            // On failure this still appends the cache, which is then normally empty, so the root
            // menu shows only its fixed entries.
            categories.addAll(Global.serieList);
            // Rebinds every item, which also gives each item a touch listener with its current
            // position.
            adapter.notifyDataSetChanged();
        }
    }

    public final class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemViewHolder> {

        @Override
        @NonNull
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.carousal_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {

            Category category = categories.get(position);

            // The logo placeholder shows until the category image arrives.
            Glide.with(holder.itemView.getContext())
                    .load(category.image)
                    .placeholder(R.drawable.logo)
                    .into(holder.imageView);

            // applyLollipopStyle is only applied on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ViewHelper.applyLollipopStyle(holder.imageView);

            // A new listener is made on each bind with the bound position, so it stays right only
            // while the list is not reordered without a rebind.
            holder.itemView.setOnTouchListener(new ItemTouchListener(position));
        }

        @Override
        public int getItemCount() {
            // categories is final and set at construction, so the count is always its size.
            return categories != null ? categories.size() : 0;
        }


        public final class ItemTouchListener implements View.OnTouchListener {
            public final int position;

            public ItemTouchListener(int position) {
                this.position = position;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift acts and is consumed; other actions return false and pass
                // on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Category category = categories.get(position);
                    if(category == null) return true;

                    Context context = SerieMenuActivity.this;

                    // An entry with no children is a leaf and opens the series list; otherwise a
                    // nested menu opens with this entry as its "CATEGORY".
                    if(category.categories.isEmpty()){
                        Intent intent = new Intent(context, SerieActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", category);
                        context.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(context, SerieMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("CATEGORY", category);
                        context.startActivity(intent);
                    }
                    return true;
                }

                return false;
            }
        }

        public final class ItemViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageView;

            public ItemViewHolder(View view) {
                super(view);

                imageView = view.findViewById(R.id.image);
                RelativeLayout container = view.findViewById(R.id.container);

                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                // Each item is a square whose side is 60% of the display height, e.g. 1080 px high
                // gives (1080*6)/10 = 648 px.
                layoutParams.width = layoutParams.height = (view.getContext().getResources().getDisplayMetrics().heightPixels * 6)/10;
                container.setLayoutParams(layoutParams);
            }
        }
    }

}
