/*
 * Runs a full-screen live TV player for one category passed in the intent as "CATEGORY": a left
 * menu lists its channels, and picking one plays it in a fragment and fills an info bar with now
 * and next programme data. The channel list comes from the category itself, from the local
 * fav_channel table when the category id is 0, or from a background download. Choosing a channel
 * starts two AsyncTasks: PlayerTask fetches the stream link and swaps in the player fragment, and
 * EpgTask refreshes the programme guide. Shared fields such as currentIndex, currentChannelId and
 * videoFragment tie the key, touch and gesture handlers to these tasks. Vertical drags at the
 * screen edges change the music volume or window brightness, and horizontal flings switch
 * channels.
 */
package com.syrerix.matador;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.syrerix.matador.model.Category;
import com.syrerix.matador.model.Channel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChannelAdapter;
import unnamed.PlayerBackend;

/**
 * Activity that owns every view reference and all player state; the inner tasks and gesture
 * listener are non-static inner classes, so they read and write these fields directly.
 */
public class LivePlayer extends AppCompatActivity
{
    /**
     * Formats EPG start and end times, given in seconds and turned into milliseconds before
     * formatting, as 24-hour hours and minutes in the device's default time zone.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Stays null until the first PlayerTask gets a link; the back key, taps and the menu keys only
     * hide the channel menu once it is set, so the menu can't be closed onto an empty screen.
     */
    public PlayerBackend videoFragment = null;
    public FrameLayout videoContainer;

    public LinearLayout leftMenu;
    public LinearLayout infoBar;

    public TextView categoryName;
    public TextView channelName;
    public TextView channelIndex;
    public ImageView channelLogo;

    public ProgressBar epgProgress;
    public TextView epgCurrentTitle;
    public TextView epgCurrentTime;
    public TextView epgCurrentDelay;
    public TextView epgNextTitle;
    public TextView epgNextTime;
    public TextView epgNextDelay;

    public ChannelAdapter channelAdapter;
    public ListView channelList;
    /**
     * Both stay -1 until playChannel runs. onFling needs currentIndex to be set before it
     * switches, and EpgTask compares currentChannelId with its own channel to drop guide replies
     * for a channel the user has already left.
     */
    public int currentIndex = -1;
    public int currentChannelId = -1;

    /**
     * Hides the info bar; showInfoBar cancels and restarts it, so each call gives the bar a fresh
     * 3.5 second lifetime.
     */
    public CountDownTimer infoHideTimer;

    //============================================================================================//

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the system bars come back (visibility flags 0), the immersive full-screen flags are
        // applied again, so the video keeps the whole screen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if (visibility == 0)
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        setContentView(R.layout.live_player);

        videoContainer = findViewById(R.id.videoContainer);

        leftMenu = findViewById(R.id.left_menu);
        channelList = findViewById(R.id.list_chn);
        infoBar = findViewById(R.id.info_bar);

        categoryName = findViewById(R.id.cat_name);
        channelName = findViewById(R.id.chn_name);
        channelIndex = findViewById(R.id.chn_index);
        channelLogo = findViewById(R.id.chn_logo);

        epgProgress = findViewById(R.id.epg_progress);
        epgCurrentTitle = findViewById(R.id.epg_current_title);
        epgCurrentTime = findViewById(R.id.epg_current_time);
        epgCurrentDelay = findViewById(R.id.epg_current_delay);
        epgNextTitle = findViewById(R.id.epg_next_title);
        epgNextTime = findViewById(R.id.epg_next_time);
        epgNextDelay = findViewById(R.id.epg_next_delay);

        // Only onFinish does anything; the 500 ms ticks are empty.
        infoHideTimer = new CountDownTimer(3500, 500) // hide player info bar after 3.5 second
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                infoBar.setVisibility(View.GONE);
            }
        };

        // With no category the activity finishes at once and returns before the adapter and the
        // listeners are set up, so none of the later code runs.
        Category category = (Category) getIntent().getSerializableExtra("CATEGORY");

        if (category == null) {
            finish();
            return;
        }

        categoryName.setText(category.title);

        channelAdapter = new ChannelAdapter(this);

        // Category id 0 is taken to mean favourites: rows are read from fav_channel with only id,
        // title and image filled, so these channels carry no EPG data until EpgTask fills it in.
        if (category.id == 0) {
            // load favorite channels from the local database
            Cursor cursor = Global.db.sqliteDatabase.rawQuery("select * from fav_channel", null);
            cursor.moveToFirst();

            ArrayList<Channel> favorites = new ArrayList<>();

            // The cursor is moved to the first row and then stepped once per row; on an empty
            // table the loop body never runs.
            for (int i = 0; i < cursor.getCount(); i++) {
                Channel channel = new Channel();
                channel.id = cursor.getInt(cursor.getColumnIndex("id"));
                channel.title = cursor.getString(cursor.getColumnIndex("title"));
                channel.image = cursor.getString(cursor.getColumnIndex("image"));
                favorites.add(channel);
                cursor.moveToNext();
            }
            cursor.close();

            channelAdapter.channels.addAll(favorites);
        }
        else {
            // An empty category starts a download. Its onPostExecute runs on the UI thread after
            // onCreate returns, so the adapter set below is in place by the time the loaded
            // channels are added.
            if (category.channels.isEmpty()) {
                new ChannelLoadTask(category).execute();
            }
            else {
                channelAdapter.channels.addAll(category.channels);
            }
        }

        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                // Tapping the channel that is already playing just closes the menu; any other row
                // starts playback of that row.
                if (currentIndex == index) {
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                }
                else {
                    playChannel(index);
                }
            }
        });
        channelList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // Back closes only the menu once a player exists; before that, it leaves the
                    // activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (videoFragment != null) {
                            leftMenu.setVisibility(View.GONE);
                            showInfoBar();
                        }
                        else finish(); // close player
                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        // Left pages up by the number of rows on screen. For example, with 8 child
                        // views, first visible row 20 and selected row 25, the selection goes to
                        // 17 and the list scrolls to 12; negative results fall back to row 0.
                        int firstPosition = channelList.getFirstVisiblePosition() - channelList.getChildCount();
                        int selectedPosition = channelList.getSelectedItemPosition() - channelList.getChildCount();

                        if (selectedPosition > 0) {
                            channelList.setSelection(selectedPosition);
                        }
                        else channelList.setSelection(0);

                        if (firstPosition > 0) {
                            channelList.smoothScrollToPositionFromTop(firstPosition, 0); // scroll up
                        }
                        else channelList.smoothScrollToPositionFromTop(0, 0);

                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    {
                        // Right pages down the same way. With 50 rows, first visible 20, 8
                        // children and selected 22, the selection goes to 30 and the list scrolls
                        // to 28; values past the end are clamped to row 49.
                        int count = channelList.getCount();

                        int firstPosition = channelList.getFirstVisiblePosition();
                        int visibleItemCount = channelList.getChildCount();
                        int lastPosition = firstPosition + visibleItemCount;

                        int selectedPosition = channelList.getSelectedItemPosition() + channelList.getChildCount();

                        if (selectedPosition < count) {
                            channelList.setSelection(selectedPosition);
                        }
                        else channelList.setSelection(count - 1); // last

                        if (lastPosition < count) {
                            channelList.smoothScrollToPositionFromTop(lastPosition, 0); // scroll down
                        }
                        else channelList.smoothScrollToPositionFromTop(count - 1, 0); // last

                        return true;
                    }
                }

                return false;
            }
        });
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                // Toggles the favourite state keyed by channel id: an existing fav_channel row is
                // deleted, otherwise id, title and image are inserted. notifyDataSetChanged makes
                // the list rebuild its rows after the change. Returning false leaves the long
                // press unconsumed.
                Channel channel = (Channel) channelAdapter.channels.get(index);

                // toggle the favorite state of the channel
                if (Global.db.isFavorite(channel)) {
                    Global.db.sqliteDatabase.delete("fav_channel", "id=" + channel.id, null);
                }
                else {
                    ContentValues values = new ContentValues();
                    values.put("id", channel.id);
                    values.put("title", channel.title);
                    values.put("image", channel.image);
                    Global.db.sqliteDatabase.insert("fav_channel", null, values);
                }

                channelAdapter.notifyDataSetChanged();
                return false;
            }
        });

        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same toggle as the menu keys and onSingleTapConfirmed: a visible menu closes
                // onto the info bar only if a player exists; otherwise the info bar is hidden at
                // once and the menu is shown and focused.
                if (leftMenu.getVisibility() == View.VISIBLE)
                {
                    if (videoFragment != null) { // video fragment loaded?
                        leftMenu.setVisibility(View.GONE);
                        showInfoBar();
                    }
                }
                else
                {
                    infoHideTimer.cancel();
                    infoBar.setVisibility(View.GONE);
                    leftMenu.setVisibility(View.VISIBLE);
                    leftMenu.requestFocus();
                }
            }
        });

        operationPanel = findViewById(R.id.operation_volume_brightness);
        operationPercent = findViewById(R.id.operation_percent);
        operationBackground = findViewById(R.id.operation_bg);

        // The music stream's range is read once; later drags keep their own running value in
        // currentVolume instead of reading the stream again.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Gesture brightness starts at mid-level (0.5) and is only written to the window when the
        // user drags on the left edge.
        brightness = 0.5F;

        gestureDetector = new GestureDetector(this, new GestureListener());

        // Hides the volume or brightness panel 1.5 seconds after the last change; each update
        // cancels and restarts it.
        operationHideTimer = new CountDownTimer(1500, 500) // hide operation panel after 1.5 second
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                operationPanel.setVisibility(View.GONE);
            }
        };

        // All touches on the video area go to the gesture detector, which handles taps, flings and
        // edge drags through GestureListener.
        videoContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Finishes on the first touch event the button receives, which is the press itself, not
        // the release.
        findViewById(R.id.btnBack).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        // The player opens with the channel menu shown and the info bar hidden; the first channel
        // starts at once when the list is already filled.
        leftMenu.setVisibility(View.VISIBLE);
        infoBar.setVisibility(View.GONE);

        channelList.requestFocus();

        if (!channelAdapter.channels.isEmpty()) {
            channelList.setSelection(0);
            channelList.setItemChecked(0, true);
            channelList.smoothScrollToPositionFromTop(0, 0, 100);

            playChannel(0);
        }

        // Asks for list focus again 300 ms after creation, once the layout and the first
        // playChannel call have settled.
        CountDownTimer focusTimer = new CountDownTimer(300, 300) // give focus back to the channel list
        {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                channelList.requestFocus();
            }
        };

        focusTimer.start();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The DPAD keys only switch channels while the menu is hidden. They return true even when
        // the menu is visible, so those keys never reach the default handling here.
        switch (event.getKeyCode())
        {
            // Down steps to the previous index (selected minus one) and does nothing at row 0; the
            // info bar is shown either way.
            case KeyEvent.KEYCODE_DPAD_DOWN:

                if (leftMenu.getVisibility() != View.VISIBLE)
                {
                    int selectedIndex = channelList.getSelectedItemPosition();

                    if (selectedIndex > 0)
                    {
                        int nextIndex = selectedIndex - 1;

                        channelList.setSelection(nextIndex);
                        channelList.setItemChecked(nextIndex, true);
                        channelList.smoothScrollToPositionFromTop(nextIndex, 0, 100);

                        playChannel(nextIndex);
                    }

                    showInfoBar();
                }

                return true;

            // Up steps to the next index and stops at the last row; for example, with 10 rows and
            // row 9 selected, nothing changes except that the info bar is shown.
            case KeyEvent.KEYCODE_DPAD_UP:

                if (leftMenu.getVisibility() != View.VISIBLE)
                {
                    int count = channelList.getCount();
                    int selectedIndex = channelList.getSelectedItemPosition();

                    if ((selectedIndex + 1) < count)
                    {
                        int nextIndex = selectedIndex + 1;

                        channelList.setSelection(nextIndex);
                        channelList.setItemChecked(nextIndex, true);
                        channelList.smoothScrollToPositionFromTop(nextIndex, 0, 100);

                        playChannel(nextIndex);
                    }

                    showInfoBar();
                }

                return true;

            // Centre, Enter and Menu toggle between the channel menu and the info bar. A visible
            // menu is hidden without checking videoFragment; showInfoBar then only shows the bar
            // if a player exists.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:

                if (leftMenu.getVisibility() == View.VISIBLE) {
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                }
                else
                {
                    infoHideTimer.cancel();
                    infoBar.setVisibility(View.GONE);
                    leftMenu.setVisibility(View.VISIBLE);
                    leftMenu.requestFocus();
                }

                return true;

            // Info shows the info bar, then breaks out so the key still reaches the default
            // handling below.
            case KeyEvent.KEYCODE_INFO:
                leftMenu.setVisibility(View.GONE);
                showInfoBar();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Applies the same immersive flags as the listener in onCreate each time the window gains
        // or loses focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Cancels any pending hide first. Only when a player exists is the player resized to the full
     * display size, the bar shown and the 3.5 second hide timer restarted; with no player, the
     * bar's visibility is left as it is.
     */
    public final void showInfoBar()
    {
        infoHideTimer.cancel();

        if (videoFragment != null)
        {
            videoFragment.setSize(this.getResources().getDisplayMetrics().widthPixels,
                    this.getResources().getDisplayMetrics().heightPixels);

            infoBar.setVisibility(View.VISIBLE);
            infoHideTimer.start();
        }
    }

    /**
     * Starts playback of list row index and fills the info bar from the EPG data already stored on
     * the Channel. index must be inside the adapter's list, since get(index) is called once the
     * list is known to be non-empty. A null entry stops it before anything changes.
     */
    public final void playChannel(int index)
    {
        if (!channelAdapter.channels.isEmpty())
        {
            Channel channel = (Channel) channelAdapter.channels.get(index);

            if (channel == null) {
                return;
            }

            // Fetching the stream link runs in the background; the header, logo and EPG below
            // update at once, without waiting for the link.
            new PlayerTask(channel).execute();

            channelIndex.setText(String.valueOf(index + 1));
            channelName.setText(channel.title);

            Glide.with(this).load(channel.image).error(R.drawable.logo).into(channelLogo);

            // Set before the EPG tasks start, so a reply for an earlier channel no longer matches
            // currentChannelId and is dropped.
            currentIndex = index;
            currentChannelId = channel.id;

            // Guide data is shown only if the current slot has a positive start and ends after it
            // starts; times are Unix seconds.
            if ((channel.start_current > 0) && (channel.end_current > channel.start_current))
            {
                epgProgress.setProgress(0);
                epgCurrentTitle.setText(channel.current);
                epgCurrentTime.setText(timeFormat.format(new Date(channel.start_current * 1000L)));
                epgCurrentDelay.setText(timeFormat.format(new Date(channel.end_current * 1000L)));

                long currentTime = System.currentTimeMillis() / 1000L;
                int currentProgress = 0;

                // Progress is the elapsed share of the slot as a whole percent, 0 before the start
                // and 100 after the end. Example: start 1000, end 4600, now 2800 gives 1800 * 100
                // / 3600 = 50.
                if ((currentTime >= channel.start_current))
                {
                    if (currentTime >= channel.end_current) {
                        currentProgress = 100;
                    }
                    else
                    {
                        long total = channel.end_current - channel.start_current;

                        if (total > 0) {
                            currentProgress = (int) ((currentTime - channel.start_current) * 100 / total);
                        }
                    }
                }

                epgProgress.setProgress(currentProgress);

                // The next slot is shown only under the same validity rule; otherwise its fields
                // are cleared so text from the last channel doesn't remain.
                if ((channel.start_next > 0) && (channel.end_next > channel.start_next))
                {
                    epgNextTitle.setText(channel.next);
                    epgNextTime.setText(timeFormat.format(new Date(channel.start_next * 1000L)));
                    epgNextDelay.setText(timeFormat.format(new Date(channel.end_next * 1000L)));
                }
                else
                {
                    epgNextTitle.setText("");
                    epgNextTime.setText("");
                    epgNextDelay.setText("");
                }
            }
            else
            {
                // Without valid current-slot data, every EPG field is reset and a placeholder
                // title is shown.
                epgProgress.setProgress(0);
                epgCurrentTitle.setText("No epg available");
                epgCurrentTime.setText("");
                epgCurrentDelay.setText("");
                epgNextTitle.setText("");
                epgNextTime.setText("");
                epgNextDelay.setText("");
            }

            // update epg on background ...
            new EpgTask(channel).execute();
        }
    }

    /**
     * Background fetch of one channel's stream link, followed on the UI thread by replacing the
     * player fragment in videoContainer.
     */
    public final class PlayerTask extends AsyncTask
    {
        public final Channel channel;

        public PlayerTask(Channel value) {
            channel = value; // attach channel
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            // The link is stored on the shared Channel object; a null link means failure, and then
            // onPostExecute leaves the current player as it is.
            channel.url = Global.getLiveLink(channel.id);
            return (channel.url != null);
        }

        @Override
        public final void onPostExecute(Object result)
        {
            if ((boolean) result)
            {
                // Global.getPlayer() must return an object that is also a Fragment, since it is
                // cast for the replace transaction. After this, videoFragment is non-null, which
                // lets the menu close.
                videoFragment = Global.getPlayer();

                getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                        .replace(R.id.videoContainer, (Fragment) videoFragment).commit();

                // The URL is set and onResume is called straight after commit(); commit() only
                // schedules the transaction, so the fragment may not be attached yet when these
                // calls run.
                videoFragment.setUrl(channel.url);
                videoFragment.onResume();
            }
        }
    }

    /**
     * Fetches programme guide JSON for one channel in the background, then writes it onto the
     * Channel and into the info bar if that channel is still current.
     */
    public final class EpgTask extends AsyncTask
    {
        public final Category category = null;
        public final Channel channel;

        public EpgTask(Channel value) {
            channel = value; // attach channel
        }

        /**
         * Returns the raw reply string on success and Boolean false on any failure, so
         * onPostExecute tells them apart with instanceof.
         */
        @Override
        public final Object doInBackground(Object[] args)
        {
            if(category != null)
                return false;

            if (channel == null)
                return false;

            String result = Global.getLiveStreamEpg(channel.id);
            // currentChannelId is read here on the background thread and checked again in showEpg
            // on the UI thread, because the user may switch channels while the request is running.
            int channelId = currentChannelId;

            if (channel.id != channelId) // Channel not match
                return false;

            if(result == null)
                return false;

            return result;
        }

        /**
         * Parses the reply and shows it on the UI thread, where onPostExecute calls it: views can't
         * be touched from doInBackground. A channel switched to meanwhile drops the reply.
         */
        public final boolean showEpg(String result)
        {
            int channelId = currentChannelId;

            try
            {
                if(channel.id != channelId)
                    return false;

                // Expects an object with optional "current" and "next" groups; each group that is
                // present must have a title, start and end seconds and a description, or
                // getString/getLong throws.
                JSONObject epg = new JSONObject(result);

                if (epg.has("current"))
                {
                    // The parsed values are stored on the Channel before they are checked, so a
                    // later playChannel for this channel shows them without fetching again.
                    channel.current = epg.getString("current");

                    channel.start_current = epg.getLong("start_current");
                    channel.end_current = epg.getLong("end_current");
                    channel.desc_current = epg.getString("desc_current");

                    if ((channel.start_current > 0) && (channel.end_current > channel.start_current))
                    {
                        epgProgress.setProgress(0);
                        epgCurrentTitle.setText(channel.current);
                        epgCurrentTime.setText(timeFormat.format(new Date(channel.start_current * 1000L)));
                        epgCurrentDelay.setText(timeFormat.format(new Date(channel.end_current * 1000L)));

                        long currentTime = System.currentTimeMillis() / 1000L;
                        int currentProgress = 0;

                        if (currentTime >= channel.start_current)
                        {
                            if (currentTime >= channel.end_current) {
                                currentProgress = 100;
                            }
                            else
                            {
                                long total = channel.end_current - channel.start_current;

                                if (total > 0) {
                                    currentProgress = (int) ((currentTime - channel.start_current) * 100 / total);
                                }
                            }
                        }

                        epgProgress.setProgress(currentProgress);
                    }
                }

                if(epg.has("next"))
                {
                    channel.next = epg.getString("next");

                    channel.start_next = epg.getLong("start_next");
                    channel.end_next = epg.getLong("end_next");
                    channel.desc_next = epg.getString("desc_next");

                    // Unlike playChannel, an invalid next slot here leaves the next fields
                    // untouched rather than clearing them.
                    if((channel.start_next > 0) && (channel.end_next > channel.start_next))
                    {
                        epgNextTitle.setText(channel.next);
                        epgNextTime.setText(timeFormat.format(new Date(channel.start_next * 1000L)));
                        epgNextDelay.setText(timeFormat.format(new Date(channel.end_next * 1000L)));
                    }
                }

                return true;
            }
            catch (Exception ex) {
            }

            return false;
        }

        @Override
        public final void onPostExecute(Object result)
        {
            // A Boolean false from doInBackground fails the instanceof test, so showEpg is only
            // called with a real reply.
            if (result instanceof String && showEpg((String) result))
            {
                if (category != null) {
                    channelAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Downloads the channel list of a non-favourite category whose channel list is empty, then
     * shows it and starts the first channel.
     */
    public final class ChannelLoadTask extends AsyncTask
    {
        public final Category category;

        public ChannelLoadTask(Category value) {
            category = value;
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            boolean result = false;

            if (category != null)
            {
                // Expects a JSON array of objects with "id", "name" and "icon"; each element
                // becomes a Channel with only those three fields set.
                String json = Global.getLiveStreams(category.id);

                if (json != null)
                {
                    try
                    {
                        JSONArray nodes = new JSONArray(json);

                        for (int i = 0; i < nodes.length(); i++)
                        {
                            JSONObject node = nodes.getJSONObject(i);

                            Channel channel = new Channel();

                            channel.id = node.getInt("id");
                            channel.title = node.getString("name");
                            channel.image = node.getString("icon");

                            // Channels are appended to the category as they are parsed. If a later
                            // element fails, the earlier ones stay in category.channels, but
                            // result becomes false and none are shown.
                            category.channels.add(channel);
                        }

                        result = true;

                    } catch (Exception ex) {
                        result = false;
                    }
                }
            }

            return result;
        }

        @Override
        public final void onPostExecute(Object result)
        {
            // On success, all loaded channels are added to the adapter and the list is selected at
            // row 0, which starts playback just as onCreate does for a category that already has
            // channels.
            if ((boolean) result)
            {
                if (category != null)
                {
                    channelAdapter.channels.addAll(category.channels);
                    channelAdapter.notifyDataSetChanged();

                    channelList.requestFocus();

                    channelList.setSelection(0);
                    channelList.setItemChecked(0, true);
                    channelList.smoothScrollToPositionFromTop(0, 0, 100);

                    playChannel(0);
                }
            }
        }
    }

    /**
     * Created in onCreate with a 1.5 second delay; cancelled and restarted on every volume or
     * brightness step.
     */
    public CountDownTimer operationHideTimer;

    public View operationPanel;

    public ImageView operationPercent;
    public ImageView operationBackground;

    public AudioManager audioManager;

    public GestureDetector gestureDetector;

    /**
     * Start at -1 but are set in onCreate, brightness to 0.5 and currentVolume to the stream's
     * volume, before any gesture can read them.
     */
    public float brightness = -1;
    public int currentVolume = -1;
    public int maxVolume;

    /**
     * Turns taps, horizontal flings and vertical edge drags on the video into menu toggling,
     * channel switching and volume or brightness changes.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public final boolean onDown(MotionEvent event) { return true; }

        private void updateVolume(MotionEvent e1, MotionEvent e2, float distanceY, int height)
        {
            // Integer division: half the screen height covers the full volume range. With height
            // 1080 and maxVolume 15 this gives 36 px per step.
            int pixelsPerStep = height / 2 / maxVolume;

            float offsetY = e2.getY() - e1.getY();

            // Each drag is measured as a whole-step offset from the touch-down point, one volume
            // step per pixelsPerStep pixels; the volume only changes when this event pushes the
            // offset across a step boundary. For example, a 1080 px high screen with maxVolume
            // 15 gives 540 / 15 = 36 px per step. distanceY is the last position less this one.
            int previousSteps = (int) ((offsetY + distanceY) / pixelsPerStep);

            int currentSteps = (int) (offsetY / pixelsPerStep);

            if(previousSteps == currentSteps) return;

            // Previous steps minus current steps: moving the finger from offset -30 to -40 at 36
            // px per step takes the steps from 0 to -1, so the volume rises by one.
            int changeVolume = previousSteps - currentSteps;

            if (changeVolume == 0) return;

            // The volume rises as the finger moves up (the offset falls), then is clamped to
            // 0..maxVolume before it is applied to the music stream.
            currentVolume += changeVolume;

            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
            else if (currentVolume < 0) {
                currentVolume = 0;
            }

            // The panel shows the volume background, and its bar width is the full bar's width
            // scaled by the volume. For example, a 300 px bar at volume 5 of 15 gives 100 px.
            operationBackground.setImageResource(R.drawable.video_volumn_bg);
            operationPanel.setVisibility(View.VISIBLE);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
            lp.width = findViewById(R.id.operation_full).getLayoutParams().width * currentVolume / maxVolume;
            operationPercent.setLayoutParams(lp);

            operationHideTimer.cancel();
            operationHideTimer.start();
        }

        /**
         * Splits the screen height into 200 brightness steps of 0.01 each, so dragging half the
         * screen covers the whole range. With height 1000, one step is 5 px, and a 50 px drag
         * upward adds 0.10.
         */
        private void updateBrightness(MotionEvent e1, MotionEvent e2, float distanceY, int height)
        {
            float offsetY = e2.getY() - e1.getY();

            int previousSteps = (int) ((offsetY + distanceY) * 200.0F / height);
            int currentSteps = (int) (offsetY * 200.0F / height);

            if (previousSteps == currentSteps) return;

            int changeBrightness = previousSteps - currentSteps;

            if (changeBrightness == 0) return;

            // The result is clamped to 0.01..1.0, so dragging fully down never sets the window
            // brightness to 0.
            brightness = changeBrightness * 0.01F + brightness;

            if (brightness > 1.0F) {
                brightness = 1.0F;
            }
            else if (brightness < 0.01F) {
                brightness = 0.01F;
            }

            operationBackground.setImageResource(R.drawable.video_brightness_bg);
            operationPanel.setVisibility(View.VISIBLE);

            // Changes the brightness only for this window through its layout attributes; the
            // system brightness setting is left unchanged.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = brightness;
            getWindow().setAttributes(layoutParams);

            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
            lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * brightness);
            operationPercent.setLayoutParams(lp);

            operationHideTimer.cancel();
            operationHideTimer.start();
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event)
        {
            // Handles the single taps that reach the gesture detector, with the same menu and
            // info-bar toggle as the container's click listener.
            if (leftMenu.getVisibility() == View.VISIBLE)
            {
                if (videoFragment != null)
                { // video fragment loaded?
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                }
            }
            else
            {
                infoHideTimer.cancel();
                infoBar.setVisibility(View.GONE);
                leftMenu.setVisibility(View.VISIBLE);
                leftMenu.requestFocus();
            }

            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // While the menu is open, flings are ignored so they can't switch channels behind it.
            if (leftMenu.getVisibility() == View.VISIBLE) return false; // block fling navigation

            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();

            float distY = e2.getY() - e1.getY();
            float distX = e2.getX() - e1.getX();

            // A fling switches channels only when it is mostly horizontal, its speed in px/s
            // exceeds its distance in px, and it travels more than a quarter of the screen width,
            // e.g. 480 px on a 1920 px wide screen.
            if (Math.abs(distX) > Math.abs(distY))
            {
                if (Math.abs(velocityX) > Math.abs(distX))
                {
                    // A rightward fling moves to the next index and a leftward one to the
                    // previous; at either end of the list it returns false and nothing changes.
                    if (distX > (dm.widthPixels / 4.0F))
                    {
                        int count = channelList.getCount(); // count channel

                        if ((currentIndex != -1) && ((currentIndex + 1) < count))
                        {
                            channelList.setSelection(currentIndex + 1);
                            channelList.setItemChecked(currentIndex + 1, true);
                            channelList.smoothScrollToPositionFromTop((currentIndex + 1), 0, 100);

                            playChannel(currentIndex + 1);
                            showInfoBar(); // show infoBar

                            return true;
                        }
                    }
                    else if (distX < -(dm.widthPixels / 4.0F))
                    {
                        if(currentIndex > 0)
                        {
                            channelList.setSelection(currentIndex - 1);
                            channelList.setItemChecked(currentIndex - 1, true);
                            channelList.smoothScrollToPositionFromTop((currentIndex - 1), 0, 100);

                            playChannel(currentIndex - 1);
                            showInfoBar(); // show infoBar

                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Only mostly vertical drags are handled here. The start x picks the control: the
            // right quarter changes volume, the left quarter brightness, and drags that start in
            // the middle half go to the default handling.
            if (Math.abs(distanceX) < Math.abs(distanceY))
            {
                float x = e1.getX(); // start x

                DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();

                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                // right quarter controls volume, left quarter controls brightness
                if (x > screenWidth * 3.0d / 4.0d) {
                    updateVolume(e1, e2, distanceY, screenHeight);
                    return true;
                }
                else if (x < screenWidth / 4.0d) {
                    updateBrightness(e1, e2, distanceY, screenHeight);
                    return true;
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
