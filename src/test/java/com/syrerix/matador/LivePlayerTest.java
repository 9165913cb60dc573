/*
 * Robolectric tests of LivePlayer, reached the user's way from MainActivity through the first Live
 * tile. They cover which channel plays on which player fragment, zapping by keys and flings
 * without wrap-around, list paging, the info bar with its EPG and timeout, the per-channel EPG
 * cache, favourite toggling, and volume and brightness swipes. The helpers poll for the playing
 * VLC fragment, call key and gesture handlers directly, and advance the main looper's clock with
 * idle. They also read pane visibility as a list/bar string to compare against LIST_UP and BAR_UP.
 */
package com.syrerix.matador;

import static com.syrerix.matador.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrerix.matador.model.Channel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import unnamed.ExoPlayerFragment;
import unnamed.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    MainActivity main;

    @Before
    public void logIn() throws Exception {
        TestSupport.loggedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Live TV as the user opens it: btn_live, then Enter on the first tile (News, or Favorites). */
    LivePlayer openFirstCategory() throws Exception {
        main.findViewById(R.id.btn_live).performClick();
        LiveMenuActivity menu = TestSupport.next(main, LiveMenuActivity.class);
        waitUntil(() -> !menu.categories.isEmpty());
        // Only ACTION_DOWN is sent; Enter on the focused first tile is enough to open the player.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return TestSupport.next(menu, LivePlayer.class);
    }

    static Fragment video(LivePlayer player) {
        return player.getSupportFragmentManager().findFragmentById(R.id.videoContainer);
    }

    /** The VLC fragment in videoContainer plays the panel's link of that channel. */
    static void awaitPlaying(LivePlayer player, int channelId) throws Exception {
        String link = Global.server + "stream/live/" + channelId;
        // Polls until the fragment is the VLC one, holds exactly the panel link for the channel
        // and reports playing; then currentIndex must point at that channel too.
        waitUntil(() -> video(player) instanceof PlayerFragment && link.equals(((PlayerFragment) video(player)).videoUrl)
                && ((PlayerFragment) video(player)).isPlaying());
        assertEquals(channelId, channel(player, player.currentIndex).id);
    }

    static Channel channel(LivePlayer player, int index) {
        return (Channel) player.channelAdapter.channels.get(index);
    }

    static void key(LivePlayer player, int code) {
        // Calls onKeyDown directly, skipping focus and dispatch, so only the activity's own key
        // handling is tested.
        player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    static String text(LivePlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Visibility values are joined as list/bar, the same shape that panes returns, so one
     * comparison checks both panes.
     */
    static final String LIST_UP = View.VISIBLE + "/" + View.GONE, BAR_UP = View.GONE + "/" + View.VISIBLE;

    /** The channel list's and the info bar's visibility. */
    static String panes(LivePlayer player) {
        return player.leftMenu.getVisibility() + "/" + player.infoBar.getVisibility();
    }

    static void idle(long ms) {
        // Advances the main looper's clock and runs the posts and delayed runnables due within ms,
        // such as the panes' timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean fling(LivePlayer player, float dx) {
        // Down and up are dx apart horizontally around x 160 at the same y, 100 ms apart, with
        // velocity dx * 10; for dx 200 that is 60 to 260 at 2000. Positive dx moves to the next
        // channel.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160 - dx / 2, 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 160 + dx / 2, 200, 0);
        // A fresh GestureListener is called directly, and its return value tells whether the fling
        // was acted on.
        return player.new GestureListener().onFling(down, up, dx * 10, 0);
    }

    @Test
    public void categoryPlaysItsFirstChannelAtOnceThenTheChosenOneOnTheChosenPlayer() throws Exception {
        LivePlayer player = openFirstCategory();

        // The category's first channel starts without any choice by the user.
        awaitPlaying(player, 1001);
        assertEquals("News", text(player, R.id.cat_name));
        assertEquals("Weather Now", channel(player, 3).title);
        // Item clicks use positions, so position 2 is the third channel, 1003.
        player.channelList.performItemClick(null, 2, 2);
        awaitPlaying(player, 1003);

        new PlayerSelectListener().onItemSelected(null, null, 1, 1); // Settings: ExoPlayer
        // The setting applies to the next channel started, which then gets an ExoPlayerFragment
        // with the same kind of link.
        player.channelList.performItemClick(null, 3, 3);
        waitUntil(() -> video(player) instanceof ExoPlayerFragment);
        assertEquals(Global.server + "stream/live/1004", ((ExoPlayerFragment) video(player)).videoUrl);
    }

    @Test
    public void keysAndFlingsZapWithoutWrappingAndEnterToggles() throws Exception {
        LivePlayer player = openFirstCategory();
        awaitPlaying(player, 1001);

        // Enter with no pane open shows the info bar.
        key(player, KeyEvent.KEYCODE_ENTER);
        assertEquals(BAR_UP, panes(player));
        // At index 0, neither down nor a backward fling moves, since the list does not wrap.
        key(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(fling(player, -200));
        assertEquals(0, player.currentIndex);
        assertTrue(fling(player, 200));
        awaitPlaying(player, 1002);
        // From index 1, three presses stop at the last channel, index 3.
        for (int i = 0; i < 3; i++) key(player, KeyEvent.KEYCODE_DPAD_UP);
        awaitPlaying(player, 1004);
        // A further forward fling at the end is refused.
        assertFalse(fling(player, 200));
        assertFalse(fling(player, -50)); // shorter than a quarter of the screen
        assertTrue(fling(player, -200));
        awaitPlaying(player, 1003);
        assertEquals(2, player.channelList.getCheckedItemPosition());

        // Menu swaps the bar for the channel list.
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(LIST_UP, panes(player));
        assertFalse(fling(player, 200)); // the open list blocks flings
        // Centre closes the list and brings the bar back.
        key(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(BAR_UP, panes(player));
    }

    @Test
    public void listKeysPageByOneScreenfulClamped() throws Exception {
        for (int id = 1001; id <= 1014; id++) { // 14 favourites: more than a screenful
            ContentValues row = new ContentValues();
            row.put("id", id);
            Global.db.sqliteDatabase.insert("fav_channel", null, row);
        }
        // With favourites present the first tile is Favorites, so this list holds the 14 channels.
        LivePlayer player = openFirstCategory();
        awaitPlaying(player, 1001);
        // The number of visible rows is one page. With 6, for example, right gives 6, the loop
        // then reaches 12, the next right clamps to 13, and left from there gives 13 - 6 = 7.
        int screenful = player.channelList.getChildCount();
        assertTrue(screenful > 1 && screenful < 14);

        assertEquals(screenful, listKey(player, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, listKey(player, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, listKey(player, KeyEvent.KEYCODE_DPAD_LEFT));
        for (int i = 0; i < 14 / screenful; i++) listKey(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(13, listKey(player, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(13 - player.channelList.getChildCount(), listKey(player, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, player.currentIndex); // paging only moves the selection
    }

    static int listKey(LivePlayer player, int code) {
        // The assertion also proves that the list consumed the key.
        assertTrue(player.channelList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        // Half a second of looper time runs whatever the key left pending before the position is
        // read.
        idle(500);
        return player.channelList.getSelectedItemPosition();
    }

    @Test
    public void infoBarShowsNumberNameLogoAndThePanelEpgThenHides() throws Exception {
        LivePlayer player = openFirstCategory();
        awaitPlaying(player, 1001);
        key(player, KeyEvent.KEYCODE_ENTER);

        // Zapping with the bar up, on a network slower than a frame: the app's tasks (run one at a
        // time) fetch only once the bar is laid out anew, as views a background thread may not touch.
        CountDownLatch network = new CountDownLatch(1), fetched = new CountDownLatch(1);
        // This blocker holds the serial AsyncTask queue until network is released, so whatever the
        // zap queues waits behind it.
        AsyncTask.execute(() -> { try { network.await(); } catch (InterruptedException e) { } });
        key(player, KeyEvent.KEYCODE_DPAD_UP);
        // Queued after the zap's work, this task counts fetched down only when everything before
        // it has run.
        AsyncTask.execute(fetched::countDown);
        // The 100 ms let the bar be laid out again for the new channel while the queue is still
        // blocked.
        idle(100);
        network.countDown();
        fetched.await();
        JSONObject epg = new JSONObject(Global.getLiveStreamEpg(1002));
        // The panel's own EPG for 1002 is the expected data.
        waitUntil(() -> text(player, R.id.epg_current_title).equals(epg.optString("current")));
        assertEquals(BAR_UP, panes(player));
        assertEquals("2", text(player, R.id.chn_index));
        assertEquals("City Info", text(player, R.id.chn_name));
        assertEquals(epg.getString("next"), text(player, R.id.epg_next_title));
        String[] times = {"start_current", "end_current", "start_next", "end_next"};
        int[] views = {R.id.epg_current_time, R.id.epg_current_delay, R.id.epg_next_time, R.id.epg_next_delay};
        for (int i = 0; i < 4; i++)
            assertEquals(new SimpleDateFormat("HH:mm").format(new Date(epg.getLong(times[i]) * 1000)), text(player, views[i]));
        long start = epg.getLong("start_current"), now = System.currentTimeMillis() / 1000;
        // Progress is the elapsed share of the current show in percent, within 1: a show starting
        // at 1000 and ending at 4600, with now at 2800, gives 50.
        assertEquals((now - start) * 100 / (epg.getLong("end_current") - start), player.epgProgress.getProgress(), 1);
        waitUntil(() -> player.channelLogo.getDrawable() != null);
        // The channel logo ends up as the logo drawable resource.
        assertEquals(R.drawable.logo, shadowOf(player.channelLogo.getDrawable()).getCreatedFromResId());

        idle(3300); // 3.4 s since the key
        assertEquals(BAR_UP, panes(player));
        // 0.2 s more, 3.6 s after the key, and the bar has hidden.
        idle(200);
        assertEquals(View.GONE, player.infoBar.getVisibility());
    }

    @Test
    public void epgIsCachedPerChannelAndALateReplyForAnotherChannelIsDropped() throws Exception {
        LivePlayer player = openFirstCategory();
        String first = new JSONObject(Global.getLiveStreamEpg(1001)).getString("current");
        waitUntil(() -> text(player, R.id.epg_current_title).equals(first));
        player.playChannel(1);
        // Channel 1 has no EPG cached yet, so the placeholder shows at once until its fetch
        // arrives.
        assertEquals("No epg available", text(player, R.id.epg_current_title));
        waitUntil(() -> !text(player, R.id.epg_current_title).equals("No epg available"));

        player.playChannel(0);
        assertEquals(first, text(player, R.id.epg_current_title)); // at once, from the channel's cache
        // Runs an EPG fetch for channel 1 to completion, then idles the looper so its result is
        // delivered while channel 0 is current.
        player.new EpgTask(channel(player, 1)).execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, text(player, R.id.epg_current_title)); // not the reply for City Info
        awaitPlaying(player, 1001);
    }

    @Test
    public void longPressTogglesTheFavouriteAndItsMarkAndFavoritesPlaysIt() throws Exception {
        LivePlayer player = openFirstCategory();
        awaitPlaying(player, 1001);

        longPress(player, 1);
        assertTrue(Global.db.isFavorite(channel(player, 1)));
        assertEquals(View.VISIBLE, mark(player, 1));
        assertEquals(View.INVISIBLE, mark(player, 0));
        longPress(player, 1);
        assertFalse(Global.db.isFavorite(channel(player, 1)));
        assertEquals(View.INVISIBLE, mark(player, 1));
        // This leaves Weather Now, at index 3, as the only favourite.
        longPress(player, 3);

        // Opening Live again now starts at the Favorites tile, so its single channel plays first.
        LivePlayer favorites = openFirstCategory(); // the Favorites tile
        awaitPlaying(favorites, 1004);
        assertEquals("Weather Now", channel(favorites, 0).title);
    }

    static void longPress(LivePlayer player, int index) {
        player.channelList.getOnItemLongClickListener().onItemLongClick(player.channelList, null, index, index);
        // Idling runs the UI updates that the long press leaves on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int mark(LivePlayer player, int index) {
        // getChildAt counts only the rows on screen, so the list index is offset by the first
        // visible position.
        View row = player.channelList.getChildAt(index - player.channelList.getFirstVisiblePosition());
        return row.findViewById(R.id.row_favorite).getVisibility();
    }

    @Test
    public void verticalSwipesSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        AudioManager audio = main.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Half the maximum leaves room to see the volume go both up and down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        LivePlayer player = openFirstCategory();
        awaitPlaying(player, 1001);
        int width = player.getResources().getDisplayMetrics().widthPixels;
        int height = player.getResources().getDisplayMetrics().heightPixels;

        // Ten pixels from the right edge is the volume side.
        swipe(player, width - 10, -height / 4);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > max / 2);
        assertEquals(R.drawable.video_volumn_bg, overlay(player));
        // A downward swipe of the full height takes the volume to 0, and the overlay bar's width
        // with it.
        swipe(player, width - 10, height);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, player.operationPercent.getLayoutParams().width);

        swipe(player, width * 5 / 8, -height / 4); // the middle half does neither
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Up 14 px with 10 px sideways: less than a volume step (470 / 2 / 15 px), 5 brightness steps (470 / 200 px)
        View video = player.videoContainer;
        MovieActivityTest.touch(video, MotionEvent.ACTION_DOWN, width - 10, 300);
        MovieActivityTest.touch(video, MotionEvent.ACTION_MOVE, width - 20, 286);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // -1 means the window still has no brightness of its own set.
        assertEquals(-1, player.getWindow().getAttributes().screenBrightness, 0.001);

        swipe(player, 10, -height / 10); // a tenth of the height: +0.2 from the start at 0.5
        assertEquals(0.7, player.getWindow().getAttributes().screenBrightness, 0.011);
        MovieActivityTest.touch(video, MotionEvent.ACTION_DOWN, 10, 300);
        MovieActivityTest.touch(video, MotionEvent.ACTION_MOVE, 20, 286);
        // On the left the same 14 px move does count, adding 0.05 to 0.7.
        assertEquals(0.05 + 0.7, player.getWindow().getAttributes().screenBrightness, 0.011);
        assertEquals(R.drawable.video_brightness_bg, overlay(player));
        // After 1.6 s of idle time the overlay has hidden.
        idle(1600);
        assertEquals(0, overlay(player));
    }

    /** The volume / brightness overlay's icon while it shows, else 0. */
    static int overlay(LivePlayer player) {
        return player.operationPanel.getVisibility() != View.VISIBLE ? 0
                : shadowOf(player.operationBackground.getDrawable()).getCreatedFromResId();
    }

    /** On videoContainer: a finger down at x, moved by dy in two steps, and up. */
    static void swipe(LivePlayer player, float x, float dy) {
        long t = SystemClock.uptimeMillis();
        // Starting near the far edge keeps the whole move on screen: near the bottom when going
        // up, near the top when going down.
        float y = dy < 0 ? player.getResources().getDisplayMetrics().heightPixels - 5 : 5;
        for (int i = 0; i < 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The y values are start, half way, full and full again for the down, two moves and
            // the up, 10 ms apart; for dy -200 from 795 that gives 795, 695, 595, 595.
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, x, y + dy * Math.min(i, 2) / 2, 0);
            player.videoContainer.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
