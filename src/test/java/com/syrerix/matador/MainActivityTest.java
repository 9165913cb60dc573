/*
 * Checks MainActivity after a login: its background image, the four buttons that start the live,
 * movie, series and settings screens, and the bouquet list whose items open SubMenuActivity. Each
 * opened screen is checked through the intent the click leaves behind, and opened reads the id of
 * the Category passed in that intent as the CATEGORY extra. The bouquet test walks one bouquet's
 * carousel by keys and then by touch.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.syrerix.matador.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The main menu behind the login, its bouquets and a bouquet's tiles (SubMenuActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television") // a TV screen: on a phone the list has no width and takes no focus
public class MainActivityTest {

    /**
     * Returns the id of the Category that sub put under CATEGORY in the intent it started toward
     * expected.
     */
    private static int opened(Activity sub, Class<?> expected) {
        return ((Category) TestSupport.started(sub, expected).getSerializableExtra("CATEGORY")).id;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mainMenuShowsItsBackgroundAndOpensTheFourScreens() throws Exception {
        TestSupport.loggedIn();
        // Set before the activity is built, so the background is loaded from this asset; the wait
        // ends once the image view has a drawable.
        Global.bg_main = "file:///android_asset/img/new_update.png";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> main.backgroundView.getDrawable() != null);

        // The two arrays are paired by index: button i must start screen i, and that screen, built
        // from the very intent, must not finish at once.
        int[] buttons = {R.id.btn_live, R.id.btn_movies, R.id.btn_series, R.id.btn_settings};
        Class<?>[] screens = {LiveMenuActivity.class, MovieMenuActivity.class, SerieMenuActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = TestSupport.started(main, screens[i]);
            assertFalse(Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get().isFinishing());
        }
    }

    @Test
    public void bouquetsTakeFocusAndOpenTheirTilesByTypeByKeyAndByTouch() throws Exception {
        TestSupport.loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> main.bouquetList.getAdapter() != null);
        ListAdapter names = main.bouquetList.getAdapter();
        assertEquals(3, names.getCount());
        assertEquals("Sports Night", names.getItem(0));
        assertEquals("Family", names.getItem(1));
        assertEquals("Cinema and Series", names.getItem(2));
        // Focus is not taken during setup, but it arrives within 300 ms of looper time afterwards.
        assertFalse(main.bouquetList.hasFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.bouquetList.hasFocus());

        main.bouquetList.performItemClick(null, 1, 1); // Family: live 3, movies 7, series 10
        SubMenuActivity sub = TestSupport.next(main, SubMenuActivity.class);
        assertEquals("Family", sub.category.title);
        assertEquals(3, sub.carousel.getAdapter().getItemCount());

        // The first key acts on tile 0 (live, id 3); one right step followed by Enter acts on tile
        // 1 (movies, id 7).
        sub.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(3, opened(sub, LivePlayer.class));
        sub.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        sub.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(7, opened(sub, MovieActivity.class));

        // Idling lets the carousel bind its view holders, which the touches below look up by
        // position; a lone ACTION_UP is enough to open a tile.
        shadowOf(Looper.getMainLooper()).idle();
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0);
        sub.carousel.findViewHolderForAdapterPosition(2).itemView.dispatchTouchEvent(up);
        assertEquals(10, opened(sub, SerieActivity.class));
        sub.carousel.findViewHolderForAdapterPosition(0).itemView.dispatchTouchEvent(up);
        assertEquals(3, opened(sub, LivePlayer.class));
    }
}
