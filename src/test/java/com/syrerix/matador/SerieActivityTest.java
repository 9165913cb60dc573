/*
 * Exercises the series screens after a login, from the SerieMenuActivity carousel through the
 * SerieActivity grid and SerieDetailsActivity to EpisodePlayer, reusing the key, cell and title
 * helpers of MovieActivityTest. crime and details build on menu, so a test starts from the Crime
 * grid or from the first series' details with its loads already awaited. One test points
 * Global.server at a panel whose ratings are replaced by null, to check that loading still works
 * and that the rating is hidden.
 */
package com.syrerix.matador;

import static android.view.KeyEvent.*;
import static com.syrerix.matador.MovieActivityTest.*;
import static com.syrerix.matador.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrerix.matador.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Series behind the login: menu, grid, details and the episode player. */
@RunWith(RobolectricTestRunner.class)
public class SerieActivityTest {

    static void tap(View view) {
        // A lone ACTION_UP at (1, 1) is what these tests use as a tap.
        touch(view, ACTION_UP, 1, 1);
    }

    static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static SerieMenuActivity menu() throws Exception {
        SerieMenuActivity menu = home(R.id.btn_series, SerieMenuActivity.class);
        // Counts as loaded once the last category has id 10, Documentary.
        waitUntil(() -> menu.categories.get(menu.categories.size() - 1).id == 10);
        return menu;
    }

    /** Crime (id 8): Harbour Division, The Ledger. */
    static SerieActivity crime() throws Exception {
        SerieMenuActivity menu = menu();
        // Cell 1 is Crime, id 8.
        tap(cell(menu.carousel, 1));
        SerieActivity grid = next(menu, SerieActivity.class);
        waitUntil(() -> grid.adapter.items.size() == 2);
        return grid;
    }

    static SerieDetailsActivity details() throws Exception {
        SerieActivity grid = crime();
        cell(grid.recyclerView, 0).performClick();
        SerieDetailsActivity details = next(grid, SerieDetailsActivity.class);
        // Both the season adapter and the title must be set, since the details arrive after the
        // activity opens.
        waitUntil(() -> details.seasonAdapter != null && details.titleView.getText().length() > 0);
        return details;
    }

    @Test
    public void menuOpensGridOrNestedLevelAndStopsAtTheEnds() throws Exception {
        SerieMenuActivity menu = menu();
        assertEquals("Matador Series [Latest Series, Crime, Science Fiction, Documentary]",
                text(menu.titleView) + " " + titles(menu.categories));
        tap(cell(menu.carousel, 1));
        assertEquals(8, opened(menu, SerieActivity.class));
        // Left and then centre open the first tile, Latest Series, a grid of five led by The
        // Ledger.
        key(menu, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        SerieActivity latest = next(menu, SerieActivity.class);
        waitUntil(() -> latest.adapter.items.size() == 5);
        assertEquals("The Ledger", latest.adapter.items.get(0).title);
        // Four right steps from the first tile would pass the last of the four tiles; the carousel
        // stops at Documentary, id 10.
        key(menu, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_ENTER);
        assertEquals(10, opened(menu, SerieActivity.class));

        // A level below: a tile with children opens as a menu by touch, as a grid by the centre key.
        Category parent = new Category(), child = new Category();
        child.id = 11;
        child.categories.add(new Category());
        parent.categories.add(child);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieMenuActivity.class);
        SerieMenuActivity nested = Robolectric.buildActivity(SerieMenuActivity.class,
                intent.putExtra("CATEGORY", parent)).setup().get();
        tap(cell(nested.carousel, 0));
        assertEquals(11, opened(nested, SerieMenuActivity.class));
        key(nested, KEYCODE_DPAD_CENTER);
        assertEquals(11, opened(nested, SerieActivity.class));

        // The Back button finishes the top menu.
        tap(menu.findViewById(R.id.btnBack));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void gridSearchesAndLongPressTogglesTheFavourite() throws Exception {
        SerieActivity grid = crime();
        EditText search = grid.findViewById(R.id.search_text);
        grid.findViewById(R.id.search_button).performClick();
        // Search ignores case, and Back released in the field restores both series.
        search.setText("LEDGER");
        assertEquals("[The Ledger]", titles(grid.adapter.items));
        search.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK));
        assertEquals("[Harbour Division, The Ledger]", titles(grid.adapter.items));

        // Long-pressing Harbour Division saves it. Enter on a fresh menu then opens the Favorites
        // tile first, and a second long press empties the saved series.
        assertTrue(cell(grid.recyclerView, 0).performLongClick());
        SerieMenuActivity menu = Robolectric.buildActivity(SerieMenuActivity.class).setup().get();
        key(menu, KEYCODE_ENTER);
        SerieActivity favorites = next(menu, SerieActivity.class);
        assertEquals("Favorites [Harbour Division]", text(favorites.pathView) + " " + titles(favorites.adapter.items));
        cell(favorites.recyclerView, 0).performLongClick();
        assertTrue(Global.db.getFavoriteSeries().isEmpty());
    }

    @Test
    public void detailsShowThePanelFactsAndOneRowPerSeason() throws Exception {
        SerieDetailsActivity details = details();
        String shown = "";
        // The six fact views are joined with | so that one comparison checks them all.
        for (TextView view : new TextView[] {details.titleView, details.yearView, details.genreView,
                details.ratingView, details.directorView, details.castView})
            shown += text(view) + "|";
        assertEquals("Harbour Division|2019|Crime, Drama|7.8|Claire Dumont|Ana Ferreira, Tom Wexley, Idris Mbeki|", shown);
        assertTrue(text(details.plotView).startsWith("A small police unit"));
        assertEquals("[S 1, S 2]", titles(details.seasons));
        // The first season row starts checked.
        assertEquals(0, details.seasonList.getCheckedItemPosition());
    }

    @Test
    public void nullRatingsFromThePanelReadAsNone() throws Exception {
        TestSupport.loggedIn();
        // The regex turns every quoted rating value in the panel's JSON into null, and
        // Global.server then points at that panel.
        Global.server = TestSupport.startEditedPanel(json -> json.replaceAll("\"rating\": \"[^\"]*\"", "\"rating\": null"));
        Category latest = new Category();
        latest.id = -1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieActivity.class).putExtra("CATEGORY", latest);
        SerieActivity series = Robolectric.buildActivity(SerieActivity.class, intent).setup().get();
        // One intent, holding a category with id -1, serves both grids by switching its target
        // class; both must still load all their items when ratings are null.
        MovieActivity movies = Robolectric.buildActivity(MovieActivity.class, intent.setClass(series, MovieActivity.class)).setup().get();
        waitUntil(() -> series.adapter.items.size() == 5 && movies.adapter.items.size() == 18);

        cell(series.recyclerView, 0).performClick();
        SerieDetailsActivity details = next(series, SerieDetailsActivity.class);
        waitUntil(() -> details.titleView.getText().length() > 0);
        // A null rating leaves the rating view invisible rather than showing a value.
        assertEquals(View.INVISIBLE, details.ratingView.getVisibility());
    }

    @Test
    public void seasonPlaysItsFirstEpisodeThenTheChosenOne() throws Exception {
        SerieDetailsActivity details = details();
        // Row 1 is season S 2: the player lists its two episodes and starts the first, 300121.
        details.seasonList.performItemClick(null, 1, 1);
        EpisodePlayer player = next(details, EpisodePlayer.class);
        assertEquals("Harbour Division - S 2: 2, E2 2. The Pilot Boat", text(player.findViewById(R.id.title))
                + ": " + player.episodeList.getCount() + ", " + player.episodeList.getItemAtPosition(1));

        waitUntil(() -> player.videoFragment != null && player.videoFragment.isPlaying());
        assertEquals(Global.server + "stream/episode/300121", player.videoFragment.videoUrl);
        // Choosing row 1 switches the stream to 300122 and checks that row.
        player.episodeList.performItemClick(null, 1, 1);
        waitUntil(() -> player.videoFragment.videoUrl.endsWith("/300122") && player.videoFragment.isPlaying());
        assertEquals(1, player.episodeList.getCheckedItemPosition());

        tap(player.findViewById(R.id.btnBack));
        assertTrue(player.isFinishing());
    }
}
