/*
 * Shows one category of series in a grid that the user can narrow with a search field and two
 * spinners. onCreate reads the Category extra and fills category.series by id: a background fetch
 * for a positive id, the local favorites for 0, or the latest-series fetch for -1. Both tasks
 * parse a JSON array in the background, then on the UI thread append to category.series, copy that
 * list into the adapter and focus the grid. Filter calls always start from category.series with
 * the current spinner positions and search text, so only series in that list can be found.
 */
package com.syrerix.matador;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.matador.model.Category;
import com.syrerix.matador.model.Serie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SerieAdapter;

public class SerieActivity extends AppCompatActivity {

    /**
     * SerieKeyListener reads this field to move focus back to the grid after it closes the search
     * field.
     */
    public RecyclerView recyclerView;
    public TextView pathView;
    public SerieAdapter adapter;
    public Category category;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_grid);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });

        // Applies immersive mode at once in onCreate. The listener above only reapplies it after
        // the bars reappear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        pathView = findViewById(R.id.path);
        recyclerView = findViewById(R.id.recycler_view);

        // Without a Category in the CATEGORY extra the activity finishes, and none of the setup
        // below runs.
        category = (Category) getIntent().getSerializableExtra("CATEGORY");

        if( category == null )
        {
            finish();
            return;
        }

        // A positive id is fetched only when no series came with the category. An id below -1
        // matches no branch, so it gets no header text and no load.
        if( category.id > 0 )
        {
            pathView.setText(category.title);
            if( category.series.isEmpty() )
            {
                // The category is handed to the task, which keeps its own reference instead of
                // reading this field.
                new SeriesTask(category).execute();
            }
        }
        else if(category.id == 0)
        {
            pathView.setText(R.string.favorites_movies);
            // Favorite series are read synchronously from the database, so they are in the list
            // before the adapter exists.
            category.series.addAll(Global.db.getFavoriteSeries());
        }
        else if(category.id == -1)
        {
            pathView.setText("Latest Series");
            new LatestSeriesTask().execute();
        }

        adapter = new SerieAdapter(this, category.series);
        recyclerView.setLayoutManager(new GridLayoutManager(this, Global.spanCount));
        // Up to 30 off-screen item views are kept ready before they go to the shared recycled
        // pool, so scrolling back over them skips rebinding.
        recyclerView.setItemViewCacheSize(30);
        recyclerView.setAdapter(adapter);

        final Spinner ratingSpinner = findViewById(R.id.filter_rating);
        final Spinner yearSpinner = findViewById(R.id.filter_year);
        final ImageView searchButton = findViewById(R.id.search_button);
        final EditText searchText = findViewById(R.id.search_text);

        searchText.setOnKeyListener(new SerieKeyListener(searchText, searchButton, this));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters again from the full category.series on every edit, so shortening the
                // query widens the results again.
                adapter.filter(category.series, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }
        });

        searchButton.setOnClickListener(new SerieSearchToggleListener(searchText, searchButton));

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        Global.year = calendar.get(Calendar.YEAR);

        // Slot 0 is the "Year" label, and slots 1 to 100 run from the current year Y down to Y -
        // 99. The spinner position, not the text, goes to the filter.
        String[] years = new String[101];
        years[0] = "Year";
        for (int i = 0; i < 100; i++)
        {
            years[i+1] = String.valueOf(Global.year - i);
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, years);
        yearSpinner.setAdapter(yearAdapter);

        // Passes both spinner positions and the query, so a change to either spinner applies all
        // three filters together.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(SerieActivity.this.category == null)
                    SerieActivity.this.adapter.filter(Global.db.getFavoriteSeries(), ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                else
                    SerieActivity.this.adapter.filter(category.series, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Positions 0 to 4 are: placeholder, rating with each suffix, and name with each suffix.
        // The adapter gets only the index.
        String[] ratingString = new String[] {
                "Order", "Rating" + getString(R.string.upwards), "Rating" + getString(R.string.downwards), "Name" + getString(R.string.upwards), "Name" + getString(R.string.downwards)
        };

        ArrayAdapter<String> ratingAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, ratingString);
        ratingSpinner.setAdapter(ratingAdapter);

        ratingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(SerieActivity.this.category == null)
                    SerieActivity.this.adapter.filter(Global.db.getFavoriteSeries(), ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                else
                    SerieActivity.this.adapter.filter(category.series, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Any touch event, even the initial press, finishes the activity. Returning false leaves
        // the event unconsumed.
        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // Waits 300 ms once and then focuses the grid. The tick callback is left empty.
        CountDownTimer countDownTimer = new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                recyclerView.requestFocus();
            }
        };
        countDownTimer.start();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied on every focus change, whether gained or lost.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Loads the series of one category and holds that category itself. It shares adapter and
     * recyclerView with the activity.
     */
    public final class SeriesTask extends AsyncTask<String,Void,Boolean> {
        public final Category category;
        // Parsed off the UI thread; onPostExecute appends them to category.series, which the
        // filters read on the UI thread.
        private final ArrayList<Serie> loaded = new ArrayList<>();

        public SeriesTask(Category category) {
            this.category = category;
        }

        @Override
        public Boolean doInBackground(String... strings) {

            // A null category or a null response ends the task with false, so onPostExecute
            // changes nothing.
            if( category == null )
                return false;

            String result = Global.getSeries(category.id);
            if( result == null )
                return false;

            try
            {
                JSONArray array = new JSONArray(result);

                for( int i = 0; i < array.length(); i++ )
                {
                    JSONObject object = array.getJSONObject(i);

                    Serie serie = new Serie();

                    serie.id = object.getInt("id");
                    serie.title = object.getString("name");
                    // Year and icon are optional here. When they are absent the fields keep
                    // whatever a new Serie holds. Only id and name are required.
                    if( object.has("year")  )
                    {
                        serie.year = object.getString("year");
                    }
                    if( object.has("icon") && !object.isNull("icon") )
                    {
                        serie.image = object.getString("icon");
                    }

                    serie.rating = 0.0d;
                    // For example, a rating of 8 or "8.1" gives 8.0 or 8.1, while "" or JSON null
                    // keeps 0.0.
                    if( object.has("rating") && !object.isNull("rating") && !object.getString("rating").isEmpty() ) serie.rating = object.getDouble("rating");
                    loaded.add(serie);
                }

                return true;
            }
            catch (Exception e)
            {
                // Prints the failure and returns false. Nothing reaches category.series.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Runs on the UI thread. A failed parse leaves loaded out of the list.
            if( success && category != null )
            {
                category.series.addAll(loaded);
                // Replace the adapter's items with the loaded series
                adapter.items.clear();
                adapter.items.addAll(category.series);
                adapter.notifyDataSetChanged();
                // Focus goes to the grid once the loaded series are shown.
                recyclerView.requestFocus();
            }
        }
    }

    /**
     * Reads Global.getSerieLatest instead of a category fetch, and appends to category.series
     * whatever it already held.
     */
    public final class LatestSeriesTask extends AsyncTask<String,Void,Boolean> {
        private final ArrayList<Serie> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... strings) {

            if( category == null )
                return false;

            String result = Global.getSerieLatest();
            if( result == null )
                return false;

            try
            {
                JSONArray array = new JSONArray(result);

                for( int i = 0; i < array.length(); i++ )
                {
                    JSONObject object = array.getJSONObject(i);

                    Serie serie = new Serie();

                    serie.id = object.getInt("id");
                    serie.title = object.getString("name");
                    // Unlike SeriesTask, the icon is required here, so one entry without it fails
                    // the whole batch.
                    serie.image = object.getString("icon");
                    if( object.has("year") ) serie.year = object.getString("year");

                    serie.rating = 0.0d;
                    if( object.has("rating") && !object.isNull("rating") && object.getString("rating").length() > 0 ) serie.rating = object.getDouble("rating");
                    loaded.add(serie);
                }

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if( success && category != null )
            {
                // The whole list replaces the adapter's items, unfiltered by the current spinner
                // and search choices.
                category.series.addAll(loaded);
                adapter.items.clear();
                adapter.items.addAll(category.series);
                adapter.notifyDataSetChanged();
                recyclerView.requestFocus();
            }
        }
    }
}
