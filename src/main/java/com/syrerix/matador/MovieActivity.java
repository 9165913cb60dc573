/*
 * Shows one category of movies in a grid that the user can narrow with a search field and two
 * spinners. onCreate reads the Category extra and fills its movies list from one of three sources,
 * chosen by id: a background fetch for a positive id, the local favorites for 0, or the
 * latest-movies fetch for -1. Both background tasks parse a JSON array off the UI thread. In
 * onPostExecute they append the results to category.movies and copy that whole list into the
 * adapter. Every filter call uses category.movies as its source, along with the current spinner
 * positions and search text, so a movie must be in that list for any filter to see it.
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

import com.google.android.exoplayer2.util.Log;
import com.syrerix.matador.model.Category;
import com.syrerix.matador.model.Movie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MovieAdapter;

public class MovieActivity extends AppCompatActivity {

    /**
     * MovieKeyListener reads this field from outside to give focus back to the grid after it
     * closes the search field.
     */
    public RecyclerView recyclerView;
    public TextView pathView;
    public MovieAdapter adapter;
    /**
     * Set from the intent in onCreate. It is both the list the grid starts with and the unfiltered
     * source that every filter call reads.
     */
    public Category category = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_grid);

        // When the system bars come back (visibility 0), the flags are applied again to return to
        // sticky immersive full screen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });

        pathView = findViewById(R.id.path);
        recyclerView = findViewById(R.id.recycler_view);

        // The caller must pass a Category as the serializable extra CATEGORY. Without one the
        // activity finishes at once and nothing below runs.
        category = (Category) getIntent().getSerializableExtra("CATEGORY");

        if( category == null )
        {
            finish();
            return;
        }

        // A positive id is fetched only when the category arrives with no movies, so a category
        // that arrives already filled is shown as it is. An id below -1 matches no branch: the
        // header text is not set, nothing loads, and the grid starts from whatever the category
        // carried.
        if( category.id > 0 )
        {
            pathView.setText(category.title);
            if( category.movies.isEmpty() )
            {
                new MovieStreamsTask().execute();
            }
        }
        else if(category.id == 0)
        {
            pathView.setText(R.string.favorites_movies);
            // Favorites are read from the database synchronously on the UI thread, so they are in
            // the list before the adapter is built.
            category.movies.addAll(Global.db.getFavoriteMovies());
        }
        else if(category.id == -1)
        {
            pathView.setText("Latest Movies");
            // Unlike the positive-id case, this fetch runs whatever category.movies already holds,
            // and its results are appended to it.
            new LatestMoviesTask().execute();
        }

        // The adapter is created before either task can finish. The tasks later refill
        // adapter.items and notify the adapter from onPostExecute.
        adapter = new MovieAdapter(this, category.movies);
        recyclerView.setLayoutManager(new GridLayoutManager(this, Global.spanCount));
        recyclerView.setAdapter(adapter);

        final Spinner ratingSpinner = findViewById(R.id.filter_rating);
        final Spinner yearSpinner = findViewById(R.id.filter_year);

        final ImageView searchButton = findViewById(R.id.search_button);
        final EditText searchText = findViewById(R.id.search_text);

        searchText.setOnKeyListener(new MovieKeyListener(searchText, searchButton, this));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit filters again from the full category.movies, not from what the grid
                // currently shows, so deleting characters brings items back.
                adapter.filter(category.movies, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }
        });

        searchButton.setOnClickListener(new MovieSearchToggleListener(searchText, searchButton));

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        Global.year = calendar.get(Calendar.YEAR);

        // Index 0 is the "Year" placeholder, and indexes 1 to 100 count down from the current
        // year. With Global.year = Y, years[1] = Y and years[100] = Y - 99. The filter receives
        // the spinner position, not the year text.
        String[] years = new String[101];
        years[0] = "Year";
        for (int i = 0; i < 100; i++)
        {
            years[i+1] = String.valueOf(Global.year - i);
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, years);
        yearSpinner.setAdapter(yearAdapter);

        // Both spinner listeners pass the positions of both spinners and the search text, so
        // changing one choice applies all three again.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(MovieActivity.this.category == null)
                    MovieActivity.this.adapter.filter(Global.db.getFavoriteMovies(), ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                else
                    MovieActivity.this.adapter.filter(category.movies, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Positions 0 to 4: 0 is the "Order" placeholder, 1 and 2 are rating with the upwards and
        // downwards suffixes, and 3 and 4 are name with the same suffixes. adapter.filter receives
        // only the position.
        String[] ratingString = new String[] {
                "Order", "Rating" + getString(R.string.upwards), "Rating" + getString(R.string.downwards), "Name" + getString(R.string.upwards), "Name" + getString(R.string.downwards)
        };

        ArrayAdapter<String> ratingAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, ratingString);
        ratingSpinner.setAdapter(ratingAdapter);

        ratingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(MovieActivity.this.category == null)
                    MovieActivity.this.adapter.filter(Global.db.getFavoriteMovies(), ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                else
                    MovieActivity.this.adapter.filter(category.movies, ratingSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Finishes on the first touch event of any action, so a press closes the screen without
        // waiting for the release. Returning false does not consume the event.
        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // A single 300 ms delay before focus goes to the grid. onTick does nothing because only
        // the end of the timer is used.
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
        // Applied on both gain and loss of focus, because hasFocus is not checked.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Fetches the movies for category.id, reading the activity's category field rather than taking
     * one as a parameter.
     */
    public final class MovieStreamsTask extends AsyncTask<String,Void,Boolean> {
        // Parsed off the UI thread; onPostExecute appends them to category.movies, which the
        // filters read on the UI thread.
        private final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... strings) {

            if( category == null )
                return false;

            // A null response counts as failure, and onPostExecute then leaves the list and the
            // adapter untouched.
            String result = Global.getMovieStreams(category.id);
            if( result == null )
                return false;

            Log.e("MOVIE", result);

            try
            {
                JSONArray array = new JSONArray(result);

                for( int i = 0; i < array.length(); i++ )
                {
                    JSONObject object = array.getJSONObject(i);

                    Movie movie = new Movie();

                    // id, name and icon are required. A missing one throws, and the catch returns
                    // false: nothing reaches category.movies and the adapter is not refreshed.
                    movie.id = object.getInt("id");
                    movie.title = object.getString("name");
                    movie.image = object.getString("icon");
                    // A missing year becomes an empty string, so this task never leaves year null.
                    movie.year = object.has("year") ? object.getString("year") : "";

                    // A missing, null or empty rating becomes 0.0. getDouble also accepts numeric
                    // strings.
                    if( object.has("rating") && !object.isNull("rating") && object.getString("rating").length() > 0 )
                        movie.rating = object.getDouble("rating");
                    else
                        movie.rating = 0.0d;

                    loaded.add(movie);
                }

                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Runs on the UI thread, so the shared list and the adapter change only here, never
            // from doInBackground.
            if( success && category != null )
            {
                category.movies.addAll(loaded);
                // Replace the adapter's items with the loaded movies
                adapter.items.clear();
                // For a positive id this task runs only on an empty list, so after addAll the
                // adapter shows exactly the fetched movies. These are unfiltered, whatever the
                // spinners and search text currently show.
                adapter.items.addAll(category.movies);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parses and updates the same way as MovieStreamsTask, but reads Global.getMovieLatest and
     * ignores category.id. It still needs a non-null category to hold the results.
     */
    public final class LatestMoviesTask extends AsyncTask<String,Void,Boolean> {
        private final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... strings) {

            if( category == null )
                return false;

            String result = Global.getMovieLatest();
            if( result == null )
                return false;

            Log.e("MOVIE", result);

            try
            {
                JSONArray array = new JSONArray(result);

                for( int i = 0; i < array.length(); i++ )
                {
                    JSONObject object = array.getJSONObject(i);

                    Movie movie = new Movie();

                    movie.id = object.getInt("id");
                    movie.title = object.getString("name");
                    movie.image = object.getString("icon");
                    movie.year = object.has("year") ? object.getString("year") : "";

                    // For example, a rating of "6.4" gives 6.4, while "" or JSON null gives 0.0.
                    if( object.has("rating") && !object.isNull("rating") && object.getString("rating").length() > 0 )
                        movie.rating = object.getDouble("rating");
                    else
                        movie.rating = 0.0d;

                    loaded.add(movie);
                }

                return true;
            }
            catch (Exception e)
            {
                // Any failure, including a missing id, name or icon in one entry, drops the whole
                // batch, because loaded is copied out only on success.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            if( success && category != null )
            {
                // Appends to whatever category.movies already held, then shows that whole list
                // unfiltered.
                category.movies.addAll(loaded);
                adapter.items.clear();
                adapter.items.addAll(category.movies);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
