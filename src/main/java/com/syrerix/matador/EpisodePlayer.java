/*
 * Lists the episodes of one season of a series taken from the launching intent, and plays the one
 * the user picks. onCreate copies the matching episodes from serie.episodes into episodes in their
 * original order, and builds the list rows in that same order, so a row position is also an index
 * into episodes. playEpisode marks the row and starts an EpisodeLinkTask. That task uses its URL
 * only if currentIndex still points at the same episode when the reply arrives. The activity
 * closes at once when no series is passed.
 */
package com.syrerix.matador;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.matador.model.Episode;
import com.syrerix.matador.model.Serie;

import java.util.ArrayList;

import unnamed.PlayerFragment;

/**
 * Plays one season of the "SERIE" extra ("SEASON" is its number): the episode list beside the
 * video, the first episode at once, another on choice.
 */
public class EpisodePlayer extends AppCompatActivity {

    public Serie serie;
    public int season;
    public final ArrayList<Episode> episodes = new ArrayList<>();
    public ListView episodeList;
    public PlayerFragment videoFragment;
    public int currentIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.episode_player);

        // Without the series extra there is nothing to list, so the activity ends before any view
        // is wired.
        serie = (Serie) getIntent().getSerializableExtra("SERIE");
        if (serie == null) {
            finish();
            return;
        }
        // A missing SEASON extra gives 0, which lists only episodes whose season field is 0.
        season = getIntent().getIntExtra("SEASON", 0);

        ArrayList<String> names = new ArrayList<>();
        for (Episode episode : serie.episodes) {
            if (episode.season == season) {
                episodes.add(episode);
                // Row label example: episode 3 titled "Pilot" is shown as "E3 Pilot".
                names.add("E" + episode.episode + " " + episode.title);
            }
        }

        ((TextView) findViewById(R.id.title)).setText(serie.title + " - S " + season);

        episodeList = findViewById(R.id.list_episode);
        episodeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playEpisode(position);
            }
        });

        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // With no episodes in this season, episodes.get(0) in playEpisode would throw, so nothing
        // starts.
        if (!episodes.isEmpty())
            playEpisode(0);

        episodeList.requestFocus();
    }

    /**
     * index must be a valid position in episodes. currentIndex is set before the task starts, so
     * an older task that finishes later sees the newer choice and drops its URL.
     */
    public void playEpisode(int index) {
        currentIndex = index;
        episodeList.setItemChecked(index, true);
        new EpisodeLinkTask(episodes.get(index)).execute();
    }

    /**
     * Asks the panel for the episode's stream and plays it in a new PlayerFragment, unless another
     * episode was chosen meanwhile.
     */
    public final class EpisodeLinkTask extends AsyncTask<String, Void, String> {
        public final Episode episode;

        public EpisodeLinkTask(Episode episode) {
            this.episode = episode;
        }

        @Override
        protected String doInBackground(String... strings) {
            return Global.getEpisodeLink(episode.id);
        }

        @Override
        protected void onPostExecute(String url) {
            // Identity check: if the user picks episode 2 while episode 1's request is still
            // running, episodes.get(currentIndex) is episode 2, and episode 1's late URL is
            // ignored. A null URL, from a failed request or a blank reply, leaves the current
            // video as it is.
            if (url == null || isFinishing() || episodes.get(currentIndex) != episode) return;

            videoFragment = new PlayerFragment();
            getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                    .replace(R.id.videoContainer, videoFragment).commit();
            videoFragment.videoUrl = url;
            videoFragment.onResume();
        }
    }
}
