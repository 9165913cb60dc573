/*
 * Robolectric tests that drive SettingsActivity after reaching it the way a user does, through
 * MainActivity's settings button. Every test first calls TestSupport.loggedIn, because Global is
 * static state shared by all tests, and must be reset to a logged-in state before any activity is
 * built. openSettings builds MainActivity and follows the intent it started, and assertPanel
 * checks which of the four configuration panels is visible. The tests cover three things: the
 * account details and panel switching; the two preference spinners, whose values LivePlayer,
 * MovieActivity and SerieActivity read when they open later; and sign-out, whose confirmation
 * dialog either keeps everything or clears the preferences, the favourites tables and Glide's disk
 * cache.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.syrerix.matador.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import unnamed.ExoPlayerFragment;

/** Settings and sign out, behind the login, from MainActivity's btn_settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The favourites tables. The sign-out test puts one row into each and expects every one to be
     * empty after confirming.
     */
    private static final String[] FAVORITES = {"fav_channel", "fav_movies", "fav_series"};

    /**
     * setup() takes MainActivity to the resumed state so its views exist. TestSupport.next fails
     * unless the last intent MainActivity started opens SettingsActivity.
     */
    private static SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        return TestSupport.next(main, SettingsActivity.class);
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Exactly one panel may be VISIBLE, and the other three must be GONE, not merely INVISIBLE. An
     * id outside the four makes the check expect all of them GONE.
     */
    private static void assertPanel(SettingsActivity settings, int shown) {
        for (int id : new int[]{R.id.cfg_layout_account, R.id.cfg_layout_settings, R.id.cfg_layout_update, R.id.cfg_layout_about})
            assertEquals(id == shown ? View.VISIBLE : View.GONE, settings.findViewById(id).getVisibility());
    }

    /**
     * The category travels as the "CATEGORY" extra holding only its id. The controller is returned
     * rather than the activity so that callers can drive later lifecycle steps, as the LivePlayer
     * teardown does.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, int categoryId) {
        Category category = new Category();
        category.id = categoryId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("CATEGORY", category);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void accountPanelShowsTheSubscriptionAboutSwitchesAndBackCloses() throws Exception {
        // loggedIn overwrites Global.expire and every bg_ field, so the overrides that follow must
        // come after it.
        TestSupport.loggedIn();
        Global.expire = "1893499200"; // 2030-01-01 12:00 UTC
        Global.bg_settings = "file:///android_asset/img/new_update.png";
        SettingsActivity settings = openSettings();

        assertPanel(settings, R.id.cfg_layout_account);
        // These three values are the ones loggedIn put into Global.code, Global.sn and Global.mac.
        assertEquals("12345678", text(settings, R.id.active_code));
        assertEquals("serial-1", text(settings, R.id.cfg_serial));
        assertEquals("02:00:00:00:00:00", text(settings, R.id.cfg_mac));
        // Global.expire holds epoch seconds as a string, and the panel shows it formatted as a
        // date rather than as the raw number.
        assertEquals("01/01/2030", text(settings, R.id.expire_date));
        // The image loads off the main thread, so the main looper is pumped until the drawable is
        // set, for at most 15 seconds.
        TestSupport.waitUntil(() -> settings.backgroundView.getDrawable() != null);

        settings.findViewById(R.id.cfg_btn_about).performClick();
        assertPanel(settings, R.id.cfg_layout_about);
        settings.findViewById(R.id.cfg_btn_account).performClick();
        assertPanel(settings, R.id.cfg_layout_account);

        assertFalse(settings.isFinishing());
        // Back is driven by dispatching a raw ACTION_DOWN touch at (1,1) instead of performClick;
        // this single down event is all the test sends before expecting the activity to finish.
        settings.findViewById(R.id.btnBack).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsPanelChoosesTheNextPlayerAndGridColumns() throws Exception {
        // The preferences are seeded before loggedIn because it copies player and spanCount from
        // them into Global. Player 0 is expected to show as VLC, with 6 columns.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit()
                .putInt("player", 0).putInt("spanCount", 6).commit();
        TestSupport.loggedIn();
        SettingsActivity settings = openSettings();

        settings.findViewById(R.id.cfg_btn_settings).performClick();
        assertPanel(settings, R.id.cfg_layout_settings);
        Spinner player = settings.findViewById(R.id.spinner_player);
        Spinner perLine = settings.findViewById(R.id.spinner_movies);
        // The player spinner's position equals the stored player value: 0 is VLC and 1 is
        // ExoPlayer.
        assertEquals(2, player.getCount());
        assertEquals("ExoPlayer", player.getItemAtPosition(1));
        assertEquals("VLC", player.getSelectedItem());
        assertEquals(5, perLine.getCount());
        assertEquals("6", perLine.getSelectedItem());

        // Changing the selections must write straight to the preferences: player position 1 stores
        // 1, and column position 3 stores 7.
        player.setSelection(1);
        perLine.setSelection(3);
        // Spinner selection callbacks are posted to the main looper, so it is run before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Global.spGlobal.getInt("player", -1));
        assertEquals(7, Global.spGlobal.getInt("spanCount", -1));

        // LivePlayer picks its player fragment when it opens, so it should now build an
        // ExoPlayerFragment from the stored value 1.
        ActivityController<LivePlayer> live = open(LivePlayer.class, 1);
        // The video fragment is attached asynchronously, so the test waits until it exists.
        TestSupport.waitUntil(() -> live.get().videoFragment != null);
        assertTrue(live.get().videoFragment instanceof ExoPlayerFragment);
        live.pause().stop().destroy(); // releases the player
        // The grid activities read the column count when they are created, so both open with 7
        // columns.
        assertEquals(7, ((GridLayoutManager) open(MovieActivity.class, -1).get().recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(7, ((GridLayoutManager) open(SerieActivity.class, -1).get().recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void signOutAsksThenClearsTheAccountAndLeavesTheLoginForm() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).edit().putString("code", "12345678").commit();
        TestSupport.loggedIn();
        Glide.tearDown(); // Glide then takes this test's cache folder
        // A file in Glide's disk cache folder makes it visible whether sign-out cleared that
        // cache.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache/poster.0");
        // Both calls must return true. mkdirs returns false if the folder already exists, and the
        // && then skips createNewFile and fails the test.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        // Settings is opened before the rows are inserted because loggedIn sets Global.db to null
        // and MainActivity opens the database.
        SettingsActivity settings = openSettings();
        ContentValues row = new ContentValues();
        row.put("id", 1);
        for (String table : FAVORITES)
            Global.db.sqliteDatabase.insert(table, null, row);

        settings.findViewById(R.id.cfg_btn_disconnect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to Sign out?", shadowOf(dialog).getMessage().toString());
        // The negative button must only dismiss the dialog: the activity stays, nothing is started
        // and the stored code remains.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(settings.isFinishing());
        // getNextStartedActivity returns null when no activity has been started.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("12345678", Global.spGlobal.getString("code", ""));

        settings.findViewById(R.id.cfg_btn_disconnect).performClick();
        // The second round confirms with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every preference is removed, not only the code.
        assertTrue(Global.spGlobal.getAll().isEmpty());
        for (String table : FAVORITES)
            assertEquals(0, DatabaseUtils.queryNumEntries(Global.db.sqliteDatabase, table));
        // The cache is cleared off the main thread, so the test polls until the file is gone.
        TestSupport.waitUntil(() -> !cached.exists());
        assertTrue(settings.isFinishing()); // finishAffinity: Robolectric finishes only this one
        LoginActivity login = TestSupport.next(settings, LoginActivity.class);
        // The login screen opens with its form visible.
        assertEquals(View.VISIBLE, login.formLayout.getVisibility());
    }
}
