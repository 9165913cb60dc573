// Stands in for org.videolan.libvlc.MediaPlayer of org.videolan.android:libvlc-all, LibVLC's native
// video renderer, which cannot load on the JVM. It decodes and draws nothing: play() GETs the media URL
// over HTTP on a background thread and reads the stand-in stream the panel serves there, a JSON body
// {"title", "length" (ms, 0 for live), "width", "height"}; the time then runs with the clock
// (SystemClock.elapsedRealtime()). Every event is posted to the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MediaPlayer {

    /**
     * Only these event types are declared; LibVLC's Event also defines TimeChanged,
     * PositionChanged and others, with getters for their values, and none of them ever arrives
     * from this stub.
     */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        /**
         * This stub never posts Buffering, while LibVLC posts Buffering events with a fill
         * percentage as it caches the stream.
         */
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4, ERROR = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable endCheck = this::checkEnd;
    private Media media;
    private EventListener listener;
    private int state = IDLE;
    private boolean pauseWhenOpened;
    private int openings; // an open that finishes applies only if no later open, stop, setMedia or release came
    private long length;
    private Media.VideoTrack videoTrack;
    private long time;  // ms, at the moment `since`
    private long since; // elapsedRealtime() when the time was last taken or set

    /**
     * The LibVLC argument is ignored here, while the real constructor builds its native player
     * from that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    /** First call (and after stop, end or error): Opening, then Playing or EncounteredError; after pause: Playing. */
    public void play() {
        if (state == PLAYING) return;
        if (state == OPENING) {
            pauseWhenOpened = false;
            return;
        }
        if (state == PAUSED) {
            startClock();
            return;
        }
        if (media == null) return;
        state = OPENING;
        pauseWhenOpened = false;
        time = 0;
        length = 0;
        videoTrack = null;
        final int opening = ++openings;
        final String url = String.valueOf(media.uri);
        post(Event.Opening);
        new Thread(() -> {
            JSONObject stream = fetch(url);
            handler.post(() -> opened(opening, stream));
        }, "libvlc-stand-in-open").start();
    }

    public void pause() {
        if (state == OPENING) {
            pauseWhenOpened = true;
        } else if (state == PLAYING) {
            time = getTime();
            since = SystemClock.elapsedRealtime();
            state = PAUSED;
            handler.removeCallbacks(endCheck);
            post(Event.Paused);
        }
    }

    public void stop() {
        if (state == IDLE) return;
        openings++;
        handler.removeCallbacks(endCheck);
        state = IDLE;
        time = 0;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** Milliseconds; runs with the clock while playing, never past the length when that is known. */
    public long getTime() {
        long t = time;
        if (state == PLAYING) t += SystemClock.elapsedRealtime() - since;
        return length > 0 ? Math.min(t, length) : t;
    }

    public void setTime(long time) {
        this.time = length > 0 ? Math.min(Math.max(0, time), length) : Math.max(0, time);
        since = SystemClock.elapsedRealtime();
        if (state == PLAYING) scheduleEnd();
    }

    /** Milliseconds, 0 until opened and for live streams. */
    public long getLength() {
        return length;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    public void release() {
        openings++;
        handler.removeCallbacksAndMessages(null);
        state = IDLE;
        listener = null;
        media = null;
        vout.detachViews();
    }

    private void opened(int opening, JSONObject stream) {
        if (opening != openings || state != OPENING) return;
        if (stream == null) {
            state = ERROR;
            post(Event.EncounteredError);
            return;
        }
        length = Math.max(0, stream.optLong("length"));
        videoTrack = new Media.VideoTrack(stream.optInt("width"), stream.optInt("height"));
        if (length > 0) time = Math.min(time, length);
        if (pauseWhenOpened) {
            state = PAUSED;
            post(Event.Paused);
        } else {
            startClock();
        }
    }

    private void startClock() {
        since = SystemClock.elapsedRealtime();
        state = PLAYING;
        scheduleEnd();
        post(Event.Playing);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (length > 0) handler.postDelayed(endCheck, Math.max(0, length - getTime()));
    }

    private void checkEnd() {
        if (state != PLAYING) return;
        if (getTime() < length) {
            scheduleEnd();
            return;
        }
        time = length;
        state = ENDED;
        post(Event.EndReached);
    }

    private void post(final int type) {
        handler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type));
        });
    }

    /** The JSON body of a 2xx reply to a GET of url, or null when the request or the parse fails. */
    private static JSONObject fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Draws nothing: keeps the view and the window size it is given. */
    private static final class Vout implements IVLCVout {
        private SurfaceView videoView;
        private int width;
        private int height;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }
    }
}
