/*
 * Robolectric tests that open Live TV from MainActivity and check the LiveMenuActivity tile
 * carousel. They cover which categories it lists, how keys, clicks and touches move through and
 * open tiles, and which activity each tile starts with which Category extra. Every test starts
 * from a fresh MainActivity after TestSupport.loggedIn. The helpers wait for the tiles, send key
 * pairs and read back the started intents.
 */
package com.syrerix.matador;

import static com.syrerix.matador.TestSupport.next;
import static com.syrerix.matador.TestSupport.started;
import static com.syrerix.matador.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syrerix.matador.model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveMenuActivityTest {

    MainActivity main;

    @Before
    public void logIn() throws Exception {
        TestSupport.loggedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** MainActivity's btn_live, as the user opens Live TV; waits for the tiles. */
    LiveMenuActivity openMenu(int tiles) throws Exception {
        main.findViewById(R.id.btn_live).performClick();
        LiveMenuActivity menu = next(main, LiveMenuActivity.class);
        // Polling for the exact count also fails the test if a Favorites tile appears or is
        // missing when it should not.
        waitUntil(() -> menu.categories.size() == tiles);
        return menu;
    }

    static Category opened(Activity from, Class<?> cls) {
        // Reads the Category extra from the intent that TestSupport.started reports for cls.
        return (Category) started(from, cls).getSerializableExtra("CATEGORY");
    }

    static List<String> titles(LiveMenuActivity menu) {
        List<String> titles = new ArrayList<>();
        for (Category c : menu.categories) titles.add(c.title);
        return titles;
    }

    static String key(LiveMenuActivity menu, int code) {
        // Sends a full press, down then up, before reading the name of the tile now in focus.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return menu.nameView.getText().toString();
    }

    @Test
    public void liveListsPanelCategoriesThenNestedLevelThenPlayer() throws Exception {
        LiveMenuActivity menu = openMenu(3);

        assertEquals(Arrays.asList("News", "Sports", "Kids"), titles(menu));
        assertEquals("Matador Live", menu.titleView.getText().toString());
        assertEquals("News", menu.nameView.getText().toString());
        assertEquals("Sports", key(menu, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Enter on Sports opens another menu for its sub-categories rather than a player.
        key(menu, KeyEvent.KEYCODE_ENTER);

        LiveMenuActivity sports = next(menu, LiveMenuActivity.class);
        assertEquals("Sports", sports.titleView.getText().toString());
        assertEquals(Arrays.asList("Football", "Motorsport"), titles(sports));
        assertEquals("Motorsport", key(sports, KeyEvent.KEYCODE_DPAD_RIGHT));
        key(sports, KeyEvent.KEYCODE_DPAD_CENTER);
        // A leaf category opens LivePlayer, here with Motorsport's id 22.
        assertEquals(22, opened(sports, LivePlayer.class).id);
    }

    @Test
    public void favoritesTileLeadsWhenFavChannelHasARowAndOpensThePlayer() throws Exception {
        ContentValues row = new ContentValues();
        row.put("id", 1002);
        // One fav_channel row is enough to put a Favorites tile first, so four tiles are expected.
        Global.db.sqliteDatabase.insert("fav_channel", null, row);

        LiveMenuActivity menu = openMenu(4);
        assertEquals(Arrays.asList("Favorites", "News", "Sports", "Kids"), titles(menu));
        assertEquals("Favorites", menu.nameView.getText().toString());
        key(menu, KeyEvent.KEYCODE_ENTER);
        // The Favorites category carries id 0.
        assertEquals(0, opened(menu, LivePlayer.class).id);

        // A later visit shows the cached list, without the panel.
        Global.server = "http://127.0.0.1:1/";
        assertEquals("News", openMenu(4).categories.get(1).title);
    }

    @Test
    public void keysStopAtTheEndsAndClickOrTouchOpenATile() throws Exception {
        LiveMenuActivity menu = openMenu(3);

        // Left at the first tile keeps News.
        assertEquals("News", key(menu, KeyEvent.KEYCODE_DPAD_LEFT));
        for (int i = 0; i < 2; i++) key(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two right presses reach Kids, and a third keeps it there at position 2.
        assertEquals("Kids", key(menu, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, menu.carousel.getCurrentPosition());

        // A click (the centre key on the tile) opens the current tile: Kids has no sub-categories.
        waitUntil(() -> menu.carousel.findViewHolderForAdapterPosition(2) != null);
        menu.carousel.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(3, opened(menu, LivePlayer.class).id);

        // A touch opens the tile touched, on release.
        View sports = menu.carousel.findViewHolderForAdapterPosition(1).itemView;
        sports.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Nothing starts on ACTION_DOWN; only the release opens Sports, which is another menu
        // because it has sub-categories.
        assertNull(shadowOf(menu).getNextStartedActivity());
        sports.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("Sports", opened(menu, LiveMenuActivity.class).title);
    }
}
