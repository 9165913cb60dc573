/*
 * Exercises the movie screens reached from MainActivity after a login: the category carousel of
 * MovieMenuActivity, the grid of MovieActivity with its sort, year and text filters, favourites
 * kept in Global.db, and the controls of MoviePlayer. Static helpers, also used by
 * SerieActivityTest, open a screen from a main-menu button, send raw key and touch events, and
 * turn item lists into strings. Each test therefore walks the same path a user would, waits on
 * loads with waitUntil, and compares titles as text.
 */
package com.syrerix.matador;

import static android.view.KeyEvent.*;
import static com.syrerix.matador.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.matador.model.Category;
import com.syrerix.matador.model.Movie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.MovieAdapter;
import unnamed.PlayerFragment;

/** Movies behind the login: menu, grid, filters, favourites and the player. */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    /** The screen behind a button of MainActivity, opened after the login. */
    static <T extends Activity> T home(int button, Class<T> cls) throws Exception {
        // Logs in first, then clicks the main-menu button and returns the activity that click
        // started, as next yields it.
        TestSupport.loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return next(main, cls);
    }

    static int opened(Activity from, Class<?> cls) {
        return ((Category) started(from, cls).getSerializableExtra("CATEGORY")).id;
    }

    /**
     * Sends only ACTION_DOWN events, in the given order, through dispatchKeyEvent, so the
     * activity's own key handling sees them.
     */
    static void key(Activity activity, int... codes) {
        for (int code : codes)
            activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, and no DOWN precedes an UP; a lone ACTION_UP is
        // what taps a cell in these tests.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static View cell(RecyclerView view, int position) {
        // Running pending main-looper work first lets the RecyclerView lay out and bind its
        // holders; findViewHolderForAdapterPosition returns null for an unbound position, and the
        // next step would then throw.
        idleFor(0);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The titles of categories, movies, series or seasons. */
    static String titles(List<?> items) throws Exception {
        List<Object> titles = new ArrayList<>();
        // Reads the public field named title by reflection, so it works for categories, movies,
        // series and seasons alike, and it throws for a type without that field; toString gives
        // the "[a, b]" form that the tests compare.
        for (Object item : items)
            titles.add(item.getClass().getField("title").get(item));
        return titles.toString();
    }

    static MovieMenuActivity menu() throws Exception {
        MovieMenuActivity menu = home(R.id.btn_movies, MovieMenuActivity.class);
        // The carousel counts as loaded once its last category has id 7, which is Comedy.
        waitUntil(() -> menu.categories.get(menu.categories.size() - 1).id == 7);
        return menu;
    }

    /** The grid of the current tile (no favourites: 0 New Movies, 1 Action, 2 Drama, 3 Comedy). */
    static MovieActivity grid(MovieMenuActivity menu, int count) throws Exception {
        // The centre key opens whichever tile is current; the wait ends when the grid holds
        // exactly count movies.
        key(menu, KEYCODE_DPAD_CENTER);
        MovieActivity grid = next(menu, MovieActivity.class);
        waitUntil(() -> grid.adapter.items.size() == count);
        return grid;
    }

    @Test
    public void menuOpensNestedLevelOrGridByKeysAndTouch() throws Exception {
        MovieMenuActivity menu = menu();
        assertEquals("[New Movies, Action, Drama, Comedy]", titles(menu.categories));
        // Tapping Drama (index 2) opens a nested menu with id 6, while Comedy opens a grid (id 7).
        touch(cell(menu.carousel, 2), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(6, opened(menu, MovieMenuActivity.class));
        // Three right steps from the first tile reach Comedy, index 3.
        key(menu, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        assertEquals("Comedy", menu.nameLabel.getText().toString());
        key(menu, KEYCODE_ENTER);
        assertEquals(7, opened(menu, MovieActivity.class));

        // Left moves back to Drama and down opens it as a menu; its second child, Modern, opens
        // grid 62.
        key(menu, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN);
        MovieMenuActivity drama = next(menu, MovieMenuActivity.class);
        assertEquals("Drama [Classics, Modern]", drama.titleText.getText() + " " + titles(drama.categories));
        touch(cell(drama.carousel, 1), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(62, opened(drama, MovieActivity.class));
    }

    @Test
    public void gridShowsLatestOrCategoryMoviesAndFiltersThem() throws Exception {
        MovieMenuActivity menu = menu();
        // Set before the grid opens, since the grid's GridLayoutManager takes its span count from
        // it.
        Global.spanCount = 7;
        MovieActivity latest = grid(menu, 18);
        assertEquals("Latest Movies Office Plants", latest.pathView.getText() + " " + latest.adapter.items.get(0).title);
        key(menu, KEYCODE_DPAD_RIGHT);
        MovieActivity grid = grid(menu, 5);
        assertEquals(7, ((GridLayoutManager) grid.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("Action [Iron Harbor, Night Convoy, The Last Checkpoint, Red Canyon Run, Skyline Pursuit]",
                grid.pathView.getText() + " " + titles(grid.adapter.items));

        ((Spinner) grid.findViewById(R.id.filter_rating)).setSelection(2);
        // Year index k stands for Global.year - k + 1, and 0 stands for every year; for 2016 with
        // Global.year 2024 the index is 2024 - 2016 + 1 = 9. Together with rating choice 2, only
        // Night Convoy is left.
        Spinner year = grid.findViewById(R.id.filter_year);
        year.setSelection(Global.year - 2016 + 1);
        // The looper is idled so that the spinner selection callbacks run before the list is read.
        idleFor(0);
        assertEquals("[Night Convoy]", titles(grid.adapter.items));
        year.setSelection(0);

        View button = grid.findViewById(R.id.search_button);
        EditText text = grid.findViewById(R.id.search_text);
        button.performClick();
        // Text matching ignores case, so RUN finds Red Canyon Run.
        text.setText("RUN");
        assertEquals("[Red Canyon Run]", titles(grid.adapter.items));
        // A second click hides the field and drops the text filter, so all five Action movies
        // return. They come back in a new order, because the rating spinner stays at 2 while the
        // year has gone back to 0.
        button.performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals("[Night Convoy, Iron Harbor, Skyline Pursuit, The Last Checkpoint, Red Canyon Run]",
                titles(grid.adapter.items));
        button.performClick();
        text.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK));
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void gridsOpenedWithoutACategoryCloseAtOnce() {
        // Built with no CATEGORY extra, both grids finish during setup.
        assertTrue(Robolectric.buildActivity(MovieActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SerieActivity.class).setup().get().isFinishing());
    }

    @Test
    public void loadsReachTheListsTheFiltersReadOnlyOnTheUiThread() throws Exception {
        MovieActivity latest = grid(menu(), 18);
        // The task is run by hand on the test thread. doInBackground must succeed and fill
        // category.movies with 18. Only onPostExecute changes the adapter, taking it from the 18
        // already shown to 36.
        MovieActivity.LatestMoviesTask movies = latest.new LatestMoviesTask();
        assertTrue(movies.doInBackground());
        assertEquals(18, latest.category.movies.size());
        movies.onPostExecute(true);
        assertEquals(36, latest.adapter.items.size());

        SerieActivity crime = SerieActivityTest.crime();
        // For series, doInBackground alone leaves 2 series in the Crime category.
        SerieActivity.SeriesTask series = crime.new SeriesTask(crime.category);
        assertTrue(series.doInBackground());
        assertEquals(2, crime.category.series.size());
    }

    @Test
    public void longPressTogglesTheFavouriteShownByTheFavoritesTile() throws Exception {
        MovieMenuActivity menu = menu();
        key(menu, KEYCODE_DPAD_RIGHT);
        // Long-pressing Action's second cell, Night Convoy, consumes the press and saves the movie
        // as a favourite in Global.db.
        assertTrue(cell(grid(menu, 5).recyclerView, 1).performLongClick());

        // A fresh menu now starts with a Favorites tile, so the centre key on the first tile opens
        // a one-movie grid; a second long press removes the favourite again.
        menu = Robolectric.buildActivity(MovieMenuActivity.class).setup().get();
        assertEquals("[Favorites, New Movies, Action, Drama, Comedy]", titles(menu.categories));
        MovieActivity favorites = grid(menu, 1);
        Movie movie = favorites.adapter.items.get(0);
        assertEquals("Night Convoy 2016 7.4", movie.title + " " + movie.year + " " + movie.rating);
        cell(favorites.recyclerView, 0).performLongClick();
        assertTrue(Global.db.getFavoriteMovies().isEmpty());
    }

    @Test
    public void filterSortsByRatingOrNameAndKeepsYearAndTextMatches() throws Exception {
        Global.year = 2024;
        ArrayList<Movie> source = new ArrayList<>();
        // Each row is title, year and rating. The empty year of delta night stays an empty string,
        // because split drops only trailing empty fields.
        for (String row : new String[] {"beta,2024,5", "Alpha,2023,7.5", "Gamma Night,2024,0", "delta night,,9"}) {
            String[] field = row.split(",");
            Movie movie = new Movie();
            movie.title = field[0];
            movie.year = field[1];
            movie.rating = Double.parseDouble(field[2]);
            source.add(movie);
        }
        MovieAdapter adapter = new MovieAdapter(null, new ArrayList<>());
        // Orders 0 to 4 are: source order, rating rising, rating falling, title A to Z ignoring
        // case, and title Z to A; for example, order 2 gives ratings 9, 7.5, 5, 0.
        String[] expected = {"[beta, Alpha, Gamma Night, delta night]", "[Gamma Night, beta, Alpha, delta night]",
                "[delta night, Alpha, beta, Gamma Night]", "[Alpha, beta, delta night, Gamma Night]",
                "[Gamma Night, delta night, beta, Alpha]"};
        for (int order = 0; order < 5; order++) {
            adapter.filter(source, order, 0, "");
            assertEquals(expected[order], titles(adapter.items));
        }
        // Sorting never reorders the source list itself.
        assertEquals(expected[0], titles(source));
        // With Global.year 2024, year index 2 keeps only 2023, and a null text acts like an empty
        // one.
        adapter.filter(source, 0, 2, null);
        assertEquals("[Alpha]", titles(adapter.items));
        adapter.filter(source, 0, 0, "NIGHT");
        assertEquals("[Gamma Night, delta night]", titles(adapter.items));
        // Year index 1 keeps 2024 only and so drops the empty year of delta night; the text a,
        // matched ignoring case, keeps Gamma Night and beta, listed Z to A.
        adapter.filter(source, 4, 1, "a");
        assertEquals("[Gamma Night, beta]", titles(adapter.items));
    }

    /** MoviePlayer playing movie 2001 (6540 s, 1080 lines) from the first cell of Action. */
    static MoviePlayer play() throws Exception {
        MovieMenuActivity menu = menu();
        key(menu, KEYCODE_DPAD_RIGHT);
        MovieActivity grid = grid(menu, 5);
        cell(grid.recyclerView, 0).performClick();
        MoviePlayer player = next(grid, MoviePlayer.class);
        waitUntil(() -> player.videoFragment.isPlaying());
        return player;
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gridCellPlaysTheMovieLinkFromThePanel() throws Exception {
        MoviePlayer player = play();
        assertEquals(Global.server + "stream/movie/2001", player.videoFragment.videoUrl);
        assertEquals("Iron Harbor", player.nameText.getText().toString());
        assertEquals(R.drawable.player_pause, icon(player.playButton));
    }

    @Test
    public void playerKeysButtonsAndSeekBarControlPlaybackAndTheBar() throws Exception {
        MoviePlayer player = play();
        PlayerFragment video = player.videoFragment;
        // Two forward steps and one back give one net step of 15000 ms; two Next clicks and one
        // Prev below add the same net step, reaching 30000.
        key(player, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT);
        assertEquals(15000, video.getTime());
        player.findViewById(R.id.btnNext).performClick();
        player.findViewById(R.id.btnNext).performClick();
        player.findViewById(R.id.btnPrev).performClick();
        assertEquals(30000, video.getTime());

        // While paused, the time holds at 30000 through 10 s of looper time and the play icon
        // shows; the centre key resumes, and 10 s later the time is 40000 within 100 ms.
        player.playButton.performClick();
        idleFor(10000);
        assertEquals(30000, video.getTime());
        assertEquals(R.drawable.player_play, icon(player.playButton));
        key(player, KEYCODE_DPAD_CENTER);
        idleFor(10000);
        assertEquals(40000, video.getTime(), 100);
        assertEquals(R.drawable.player_pause, icon(player.playButton));
        key(player, KEYCODE_DPAD_CENTER);
        assertFalse(video.isPlaying());
        // Media Play does not toggle: a second Play leaves the video playing, and Pause stops it.
        key(player, KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PLAY);
        assertTrue(video.isPlaying());
        key(player, KEYCODE_MEDIA_PAUSE);
        assertFalse(video.isPlaying());
        player.playButton.performClick();

        idleFor(5000);
        assertEquals(View.GONE, player.movieBar.getVisibility());
        player.progressBar.setProgress(60);
        // Releasing the seek bar at 60 seeks to 60 % of 6540 s: 0.6 × 6540000 = 3924000 ms.
        shadowOf(player.progressBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.progressBar);
        assertEquals(3924000, video.getTime());
        // The right key shows the bar and adds 15 s: 3924 + 15 = 3939 s reads 1:05:39 of 1:49:00
        // (6540 s). Progress is still 60, and the 1080-line stream shows quality_3.
        key(player, KEYCODE_DPAD_RIGHT);
        idleFor(0);
        assertEquals(View.VISIBLE, player.movieBar.getVisibility());
        assertEquals("1:05:39 1:49:00", player.currentTimeText.getText() + " " + player.durationText.getText());
        assertEquals(60, player.progressBar.getProgress());
        assertEquals(R.drawable.quality_3, icon(player.qualityIcon));
        // The bar hides between 4.9 s and 5.1 s after the key.
        idleFor(4900);
        assertEquals(View.VISIBLE, player.movieBar.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, player.movieBar.getVisibility());

        key(player, KEYCODE_MEDIA_STOP);
        idleFor(0);
        assertEquals(0, video.getTime());
        assertEquals(R.drawable.player_stop, icon(player.playButton));
    }

    @Test
    public void playerSwipesOnTheRightAndLeftEdgesSetVolumeAndBrightness() throws Exception {
        MoviePlayer player = play();
        int volume = player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Sideways 60 px, then up 14 px, less than one volume step: no change
        touch(player.videoContainer, MotionEvent.ACTION_DOWN, 310, 300);
        touch(player.videoContainer, MotionEvent.ACTION_MOVE, 250, 300);
        touch(player.videoContainer, MotionEvent.ACTION_MOVE, 250, 286);
        assertEquals(volume, player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Up 60 px on the right quarter: 4 steps of height / 2 / maxVolume = 470 / 2 / 15 px
        touch(player.videoContainer, MotionEvent.ACTION_DOWN, 310, 300);
        touch(player.videoContainer, MotionEvent.ACTION_MOVE, 310, 240);
        // Math.min allows for a starting volume near maxVolume, where the rise is capped.
        assertEquals(Math.min(volume + 4, player.maxVolume), player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, player.volumeBrightnessOverlay.getVisibility());
        // Down 94 px on the left quarter: 40 steps of 0.01 below the first 0.5
        touch(player.videoContainer, MotionEvent.ACTION_DOWN, 10, 100);
        touch(player.videoContainer, MotionEvent.ACTION_MOVE, 10, 194);
        // Each 0.01 of brightness takes 94 / 40 = 2.35 px of movement.
        assertEquals(0.1f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        idleFor(1600);
        assertEquals(View.GONE, player.volumeBrightnessOverlay.getVisibility());
    }
}
