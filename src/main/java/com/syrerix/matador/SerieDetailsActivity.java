/*
 * Shows one series, received in the launching intent under "SERIE", and lets the user pick a
 * season to play. Two background tasks run through Global: one fetches the series details and
 * fills the text fields and poster. The other fetches the episode list and builds one Season row
 * per new season number. Both write into the same shared serie object, and the seasons list backs
 * the click handler, so the list has no rows to click until EpisodeLoader has finished. Choosing a
 * row starts EpisodePlayer with the whole serie and that season's number.
 */
package com.syrerix.matador;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.util.Log;
import com.syrerix.matador.model.Episode;
import com.syrerix.matador.model.Season;
import com.syrerix.matador.model.Serie;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SeasonAdapter;

public class SerieDetailsActivity extends AppCompatActivity{

    public Serie serie;
    public TextView titleView, yearView, genreView, ratingView, castView, directorView, plotView;
    public ListView seasonList;
    public ImageView posterView;

    public SeasonAdapter seasonAdapter;
    /**
     * Filled only in EpisodeLoader.onPostExecute and copied in the same order into the adapter, so
     * a list position indexes both.
     */
    public final ArrayList<Season> seasons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive-sticky with hidden status and navigation bars; onWindowFocusChanged sets the
        // same flags again whenever window focus changes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.serie_details);

        // If the extra is missing, serie stays null, no loader runs and the screen keeps its
        // layout defaults.
        serie = (Serie) getIntent().getSerializableExtra("SERIE");

        titleView = findViewById(R.id.title);
        yearView = findViewById(R.id.year);
        genreView = findViewById(R.id.genre);

        ratingView = findViewById(R.id.rating);
        castView = findViewById(R.id.cast);
        plotView = findViewById(R.id.plot);
        posterView = findViewById(R.id.image);

        directorView = findViewById(R.id.director);
        seasonList = findViewById(R.id.list_season);

        seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index because the adapter's items are a copy
                // of seasons in the same order.
                Season season = seasons.get(position);
                if(season == null) return;
                Intent intent = new Intent(SerieDetailsActivity.this, EpisodePlayer.class);
                intent.putExtra("SERIE", serie);
                // Only the season number is passed; the player also gets the whole serie,
                // including the episodes EpisodeLoader added.
                intent.putExtra("SEASON", season.number);
                startActivity(intent);
            }
        });

        ViewGroup.LayoutParams layoutParams = posterView.getLayoutParams();
        // Poster width is two thirds of the display height, e.g. a 1080 px high display gives
        // (1080*2)/3 = 720 px.
        layoutParams.width = (posterView.getContext().getResources().getDisplayMetrics().heightPixels * 2)/3;
        posterView.setLayoutParams(layoutParams);

        if(serie != null) {
            new DetailsLoader().execute();
            new EpisodeLoader().execute();
        }

        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Finishes on the first touch event of any kind (normally ACTION_DOWN), not on
                // release.
                finish();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the season list focus so D-pad input lands on it when the screen returns.
        seasonList.requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public final class DetailsLoader extends AsyncTask<String, Void, Boolean> {
        @Override
        public Boolean doInBackground(String... strings) {
            if(serie == null) return false;

            String details = Global.getSerieDetails(serie.id);
            if(details == null) return false;

            try{
                JSONObject root = new JSONObject(details);
                // The response is applied only when its id matches the requested series; otherwise
                // the task returns false and nothing is shown.
                if(serie.id == root.getInt("id")) {
                    serie.date = root.getString("date");
                    // The year is the text before the first '-', e.g. "2019-05-03" gives "2019";
                    // with no dash, or a dash at index 0, year keeps its earlier value.
                    int idx = serie.date.indexOf("-");
                    if(idx > 0)
                        serie.year = serie.date.substring(0, idx);
                    serie.genre = root.getString("genre");
                    serie.cast = root.getString("cast");
                    serie.director = root.getString("director");
                    serie.plot = root.getString("plot");

                    serie.tmdb_id = root.getString("tmdb_id");

                    // A missing, null or empty rating becomes 0. A non-empty value that is not a
                    // number throws and fails the whole task.
                    if(root.has("rating") && !root.isNull("rating") && root.getString("rating").length() > 0){
                        serie.rating = root.getDouble("rating");
                    }
                    else
                        serie.rating = 0;

                    return true;
                }
            } catch (Exception e) { }

            // Any missing key or bad type lands here through the empty catch and returns false, so
            // onPostExecute leaves the views untouched.
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if(serie != null && result){
                titleView.setText(serie.title);

                // Expects serie.year to be non-null even when the date had no dash.
                if(serie.year.length() > 0) {
                    yearView.setVisibility(View.VISIBLE);
                    yearView.setText(serie.year);
                }
                else
                    yearView.setVisibility(View.INVISIBLE);

                genreView.setText(serie.genre);
                castView.setText(serie.cast);
                directorView.setText(serie.director);
                plotView.setText(serie.plot);

                // A rating of 0, which also stands for a missing rating, hides the view.
                if(serie.rating > 0) {
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setText(String.valueOf(serie.rating));
                }
                else
                    ratingView.setVisibility(View.INVISIBLE);

                // The poster comes from serie.image as passed in, not from the details response.
                Glide.with(SerieDetailsActivity.this).load(serie.image).into(posterView);
            }
        }
    }

    public final class EpisodeLoader extends AsyncTask<String, Void, Boolean> {
        @Override
        public Boolean doInBackground(String... strings) {
            if(serie == null) return false;

            String episodes = Global.getSerieEpisodes(serie.id);
            if(episodes == null) return false;

            Log.e("SERIE", episodes);
            try{
                JSONArray root = new JSONArray(episodes);
                for(int i = 0; i < root.length(); i++){
                    JSONObject item = root.getJSONObject(i);
                    Episode episode = new Episode();
                    episode.id = item.getInt("id");
                    episode.title = item.getString("name");
                    // Only "oname" is optional; any other missing key throws and ends the loop,
                    // but episodes added before that stay in serie.episodes.
                    if(item.has("oname")) episode.oTitle = item.getString("oname");
                    episode.image = item.getString("icon");
                    episode.season = item.getInt("season");
                    episode.episode = item.getInt("episode");
                    // Appends without clearing, so running the task twice on the same serie would
                    // duplicate episodes.
                    serie.episodes.add(episode);
                }
                return true;
            } catch (Exception e) { }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if(serie != null && result){
                // A season row is added only when a number is larger than any seen before, so the
                // episodes must come sorted by season. E.g. seasons 1,1,2,3 give S 1, S 2, S 3;
                // the order 2,1 gives only S 2; season 0 or below never adds a row.
                int lastSeason = 0;
                for(int i = 0; i < serie.episodes.size(); i++){
                    int season = serie.episodes.get(i).season;
                    if(season > lastSeason) {
                        Season item = new Season();
                        item.number = season;
                        item.title = "S " + season;
                        seasons.add(item);
                        lastSeason = season;
                    }
                }

                seasonAdapter = new SeasonAdapter(SerieDetailsActivity.this);
                seasonAdapter.items.addAll(seasons);
                seasonList.setAdapter(seasonAdapter);
                seasonList.setSelection(0);
                // Selects and checks the first season so a D-pad user starts on row 0.
                seasonList.setItemChecked(0, true);
                seasonList.requestFocus();
            }
        }
    }
}
