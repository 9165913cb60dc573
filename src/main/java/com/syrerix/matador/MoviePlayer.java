/*
 * Plays one movie full screen, taken from the MOVIE extra, in an embedded PlayerFragment.
 * MovieLinkTask fetches the stream link in the background and hands it to the fragment, and until
 * then nothing plays. showControls shows the control bar and restarts HideBarTimer, which
 * refreshes the time labels, progress and quality icon every half second and hides the bar after
 * five seconds. Keys, buttons and the seek bar drive play, pause and seeks on the fragment.
 * Vertical drags near the right or left edge change media volume or window brightness, and
 * OverlayHideTimer hides the overlay that shows the level.
 */
package com.syrerix.matador;

import android.content.Context;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrerix.matador.model.Movie;

import unnamed.PlayerStateListener;
import unnamed.PlayerFragment;

public class MoviePlayer extends AppCompatActivity {
    /**
     * Its url field is filled in by MovieLinkTask on a background thread.
     */
    public Movie movie;
    public PlayerFragment videoFragment;

    public HideBarTimer hideBarTimer;
    public OverlayHideTimer overlayTimer;

    public FrameLayout videoContainer;
    public RelativeLayout movieBar;

    public TextView currentTimeText;
    public TextView durationText;
    public TextView nameText;
    public SeekBar progressBar;
    public ImageView qualityIcon;

    public ImageView playButton;

    public View volumeBrightnessOverlay;
    public ImageView operationPercent;
    public ImageView operationBg;
    public AudioManager audioManager;
    public GestureDetector gestureDetector;

    public int maxVolume;
    /**
     * Both start at -1 and are replaced in onCreate: the volume with the current music stream
     * level, the brightness with 0.5.
     */
    public int currentVolume = -1;
    public float brightness = -1f;

    /**
     * Cancel then start restarts the countdown, so the bar stays up until five seconds after the
     * last call.
     */
    public void showControls() {
        hideBarTimer.cancel();
        movieBar.setVisibility(View.VISIBLE);
        hideBarTimer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide system ui again whenever it becomes visible
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A value of 0 means the system bars have come back, so the same immersive flags
                // as in onWindowFocusChanged are set again.
                if (visibility == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        });

        setContentView(R.layout.movie_player);

        movie = (Movie) getIntent().getSerializableExtra("MOVIE");
        if (movie == null) {
            // The return is needed, since the rest of onCreate reads movie.
            finish();
            return;
        }

        videoContainer = findViewById(R.id.videoContainer);
        movieBar = findViewById(R.id.movie_bar);
        currentTimeText = findViewById(R.id.tvVideoCurrent);
        currentTimeText.setText("");
        durationText = findViewById(R.id.tvVideoDuration);
        durationText.setText("");
        progressBar = findViewById(R.id.sbPlayerProgress);
        progressBar.setProgress(0);
        qualityIcon = findViewById(R.id.videoSize);
        nameText = findViewById(R.id.name);

        // Lives 5000 ms with a tick every 500 ms, so the labels refresh about ten times each time
        // the bar is shown.
        hideBarTimer = new HideBarTimer(5000, 500);

        nameText.setText(movie.title);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
            }
        });

        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by the player's current state; the null check covers clicks before the
                // fragment exists.
                if (videoFragment != null) {
                    if (videoFragment.isPlaying()) videoFragment.pause(); else videoFragment.play();
                }
            }
        });

        videoFragment = new PlayerFragment();
        // commit only schedules the transaction, so the fragment attaches after the rest of
        // onCreate has run.
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.videoContainer, videoFragment).commit();

        // Maps state codes to the play button icon: 1 and 3 show play, 2 shows pause, 4 and 5 show
        // stop, and any other value leaves the icon as it is.
        videoFragment.stateListener = new PlayerStateListener() {
            @Override
            public void onStateChanged(int state) {
                switch (state) {
                    case 1:
                    case 3: {
                        playButton.setImageResource(R.drawable.player_play);
                        break;
                    }
                    case 2: {
                        playButton.setImageResource(R.drawable.player_pause);
                        break;
                    }
                    case 4:
                    case 5: {
                        playButton.setImageResource(R.drawable.player_stop);
                    }
                }
            }
        };

        // The URL arrives later, in MovieLinkTask.onPostExecute.
        MovieLinkTask task = new MovieLinkTask(movie);
        task.execute();

        volumeBrightnessOverlay = findViewById(R.id.operation_volume_brightness);
        operationPercent = findViewById(R.id.operation_percent);
        operationBg = findViewById(R.id.operation_bg);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // maxVolume is the divisor for the volume step and the overlay width in onScroll.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Brightness starts at 0.5, not at the screen's actual level, so the first drag on the
        // left edge moves from 0.5.
        brightness = 0.5f;
        gestureDetector = new GestureDetector(this, new GestureHandler());

        // Hides the overlay 1.5 s after the last volume or brightness change; its ticks do
        // nothing.
        overlayTimer = new OverlayHideTimer(1500, 500);
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the video goes to the detector, which turns taps into
                // showControls and edge drags into volume or brightness changes.
                return gestureDetector.onTouchEvent(event);
            }
        });

        View btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getTime is in milliseconds, so this jumps back 15 s. btnNext and the D-pad
                // arrows use the same step.
                videoFragment.seekTo(videoFragment.getTime() - 15000);
                showControls();
            }
        });

        View btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoFragment.seekTo(videoFragment.getTime() + 15000);
                showControls();
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's progress is read as a percentage of the length in milliseconds: 25 on
                // a 7 200 000 ms movie seeks to 1 800 000 ms. With no media player the length is
                // 0, and the seek goes to 0.
                int percent = seekBar.getProgress();
                long length = videoFragment.mediaPlayer != null ? videoFragment.mediaPlayer.getLength() : 0;
                long seekTime = length * percent / 100;
                seekBar.setProgress(percent);
                videoFragment.seekTo(seekTime);
            }
        });

        showControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ENTER, INFO, the D-pad center and the arrows show the bar; the media keys change
        // playback without it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_INFO: {
                showControls();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                if (videoFragment.isPlaying()) {
                    if (videoFragment.mediaPlayer != null) videoFragment.mediaPlayer.stop();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (videoFragment.isPlaying()) {
                    videoFragment.pause();
                    showControls();
                } else {
                    videoFragment.play();
                    showControls();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (!videoFragment.isPlaying()) {
                    videoFragment.play();
                }
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (videoFragment.isPlaying()) {
                    videoFragment.pause();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                videoFragment.seekTo(videoFragment.getTime() + 15000);
                showControls();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                videoFragment.seekTo(videoFragment.getTime() - 15000);
                showControls();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs both when focus is gained and when it is lost, setting the full-screen immersive
        // flags each time.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Fetches the playable link off the UI thread and stores it in the Movie it was given, which
     * is the activity's own movie.
     */
    public final class MovieLinkTask extends AsyncTask<String, String, Boolean> {
        public final Movie movie;
        public MovieLinkTask(Movie movie) {
            this.movie = movie;
        }
        @Override
        public Boolean doInBackground(String... strings) {
            if (movie == null) return false;
            // Writes into the shared Movie object; null means no link was found.
            movie.url = Global.getMovieLink(movie.id);
            return movie.url != null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                videoFragment.videoUrl = movie.url;
                // The URL is set first, then the fragment's onResume is called directly. On
                // failure nothing is set and no message is shown.
                videoFragment.onResume();
            }
        }
    }

    public final class HideBarTimer extends CountDownTimer {

        HideBarTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // getTime is in milliseconds, and the labels read H:MM:SS. For example, 3725 s shows
            // 1:02:05 (3725 / 3600 = 1, 3725 / 60 % 60 = 2, 3725 % 60 = 5).
            long time = videoFragment.getTime() / 1000;
            currentTimeText.setText(String.format("%d:%02d:%02d", time/3600, (time/60)%60, time%60));
            long duration = videoFragment.mediaPlayer != null ? videoFragment.mediaPlayer.getLength()/1000 : 0;
            durationText.setText(String.format("%d:%02d:%02d", duration/3600, (duration/60)%60, duration%60));
            // The duration check avoids dividing by zero before the length is known. 1800 s of
            // 7200 s sets 25.
            if (duration > 0) progressBar.setProgress((int)(time * 100 / duration));

            // Quality 1 to 3 picks its own icon; any other value shows quality_0.
            switch (videoFragment.getVideoQuality()) {
                case 1:
                    qualityIcon.setImageResource(R.drawable.quality_1);
                    break;
                case 2:
                    qualityIcon.setImageResource(R.drawable.quality_2);
                    break;
                case 3:
                    qualityIcon.setImageResource(R.drawable.quality_3);
                    break;
                default:
                    qualityIcon.setImageResource(R.drawable.quality_0);
                    break;
            }
        }

        @Override
        public void onFinish() {
            // Hides the bar once the five seconds run out, and showControls brings it back.
            hideBarTimer.cancel();
            movieBar.setVisibility(View.GONE);
        }
    }

    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once a tap is known not to be part of a double tap.
            showControls();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The gesture's starting x picks the action. The right quarter of the screen sets
            // volume, the left quarter sets brightness, and the middle half goes to the default
            // handler, which returns false.
            double x = e1.getX();

            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (x > 3 * width / 4.0) {

                // Pixels per volume level over half the screen height: with 1080 px and a maximum
                // of 15, step is 1080 / 2 / 15 = 36.
                int step = height / 2 / maxVolume;
                // distanceY is the last position less this one, so previousSteps counts the
                // previous offset.
                int previousSteps = (int) ((e2.getY() - e1.getY() + distanceY) / step);
                // previousSteps and currentSteps are step counts from the drag offset. Only their
                // difference moves the level, so small moves inside one step change nothing. Up
                // raises it.
                int currentSteps = (int) ((e2.getY() - e1.getY()) / step);

                if (previousSteps != currentSteps) {
                    // Example with step 36: an offset of -30 px, then -40 px, gives previousSteps
                    // 0 and currentSteps -1, so change is +1. The cast truncates toward zero, so
                    // offsets from -35 to 35 px all count as step 0.
                    int change = previousSteps - currentSteps;
                    if (change != 0) {
                        // Clamped to 0..maxVolume before it is applied.
                        currentVolume+=change;
                        if (currentVolume > maxVolume)
                            currentVolume = maxVolume;
                        else if (currentVolume < 0)
                            currentVolume = 0;

                        operationBg.setImageResource(R.drawable.video_volumn_bg);
                        volumeBrightnessOverlay.setVisibility(View.VISIBLE);
                        // Flag 0 sets the level without showing the system volume panel or playing
                        // a sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume,0);

                        ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
                        // Fill width is the full bar width scaled by the level, multiplied first
                        // so it does not truncate: 300 px at 5 of 15 gives 100 px.
                        lp.width = findViewById(R.id.operation_full).getLayoutParams().width
                                * currentVolume / maxVolume;
                        operationPercent.setLayoutParams(lp);

                        // Restarting the timer keeps the overlay up while the drag continues.
                        overlayTimer.cancel();
                        overlayTimer.start();
                    }
                }
                return true;
            } else if (x < width / 4.0) {
                int step = 200;
                // The full screen height is split into 200 steps of 0.01 brightness each. On a
                // 1080 px screen each step is 5.4 px, so a drag over half the height spans 100
                // steps, the whole range. The same truncation as for volume applies.
                int previousSteps = (int) ((e2.getY() - e1.getY() + distanceY) * step / height);
                int currentSteps = (int) ((e2.getY() - e1.getY()) * step / height);

                if (previousSteps != currentSteps) {
                    int change = previousSteps - currentSteps;
                    if (change != 0) {
                        brightness += change * 0.01f;
                        // Kept between 0.01 and 1, so the lower bound is not 0.
                        if (brightness > 1) brightness = 1f;
                        else if (brightness < 0.01f) brightness = 0.01f;

                        operationBg.setImageResource(R.drawable.video_brightness_bg);
                        volumeBrightnessOverlay.setVisibility(View.VISIBLE);

                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // screenBrightness changes this window only, not the system setting.
                        lp.screenBrightness = brightness;
                        getWindow().setAttributes(lp);


                        ViewGroup.LayoutParams lp2 = operationPercent.getLayoutParams();
                        // Fill width is the full bar width times the brightness fraction; for
                        // example, 300 px at 0.4 gives 120 px.
                        lp2.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * brightness);
                        operationPercent.setLayoutParams(lp2);

                        overlayTimer.cancel();
                        overlayTimer.start();
                    }
                }
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Only onFinish has an effect; restarting with cancel and start postpones hiding.
     */
    public class OverlayHideTimer extends CountDownTimer {
        OverlayHideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            volumeBrightnessOverlay.setVisibility(View.GONE);
        }
    }

}
