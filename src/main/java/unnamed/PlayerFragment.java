/*
 * Plays one stream url through LibVLC onto a SurfaceView it creates itself, building the native
 * player lazily the first time onResume finds both a url and a view. After that, onResume, play
 * and pause only start or pause that same MediaPlayer, and VLC events are turned into the numeric
 * states of PlayerStateListener. onDestroy releases the player, the media and the LibVLC instance
 * in that order. Every other control method does nothing while no player exists.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/** The VLC player: plays videoUrl on its own SurfaceView and reports states to stateListener. */
public class PlayerFragment extends Fragment implements PlayerBackend {
    public MediaPlayer mediaPlayer;
    public String videoUrl;
    public PlayerStateListener stateListener;

    public SurfaceView surfaceView;
    public LibVLC libVLC;
    public Media media;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is made in code, with no layout; onResume needs this field set before it can
        // attach VLC's output to it.
        surfaceView = new SurfaceView(inflater.getContext());
        return surfaceView;
    }

    @Override
    public void setUrl(String url) {
        videoUrl = url;
    }

    @Override
    public void setSize(int width, int height) {
        // Before the player is built this call is dropped, and onResume then sizes the output to
        // the whole display instead.
        if (mediaPlayer != null) mediaPlayer.getVLCVout().setWindowSize(width, height);
    }

    /**
     * Also called by the activities once the link arrives: before the fragment has its view this
     * does nothing more, and the lifecycle's own onResume starts the video later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoUrl == null || !isAdded() || surfaceView == null) return;

        // The url is read only here, when the player is first built, so a setUrl after that does
        // not change what plays.
        if (mediaPlayer == null) {
            libVLC = new LibVLC(requireContext(), new ArrayList<String>());
            mediaPlayer = new MediaPlayer(libVLC);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            // Starts at the full display size in pixels, for example 1920 by 1080 on such a
            // screen, until setSize changes it.
            vout.setWindowSize(metrics.widthPixels, metrics.heightPixels);
            vout.attachViews();

            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    // Events that arrive while no listener is set are dropped, not queued.
                    if (stateListener == null) return;
                    switch (event.type) {
                        case MediaPlayer.Event.Opening:
                        case MediaPlayer.Event.Buffering:
                            stateListener.onStateChanged(1);
                            break;
                        case MediaPlayer.Event.Playing:
                            stateListener.onStateChanged(2);
                            break;
                        case MediaPlayer.Event.Paused:
                            stateListener.onStateChanged(3);
                            break;
                        case MediaPlayer.Event.Stopped:
                            stateListener.onStateChanged(4);
                            break;
                        case MediaPlayer.Event.EndReached:
                        case MediaPlayer.Event.EncounteredError:
                            stateListener.onStateChanged(5);
                            break;
                    }
                }
            });

            media = new Media(libVLC, Uri.parse(videoUrl));
            mediaPlayer.setMedia(media);
        }
        mediaPlayer.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // The output is detached before release, and media and libVLC are released only after
            // the player that uses them.
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (media != null) {
            media.release();
            media = null;
        }
        if (libVLC != null) {
            libVLC.release();
            libVLC = null;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void play() {
        if (mediaPlayer != null) mediaPlayer.play();
    }

    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    public void seekTo(long ms) {
        // Negative targets are clamped, so seekTo(-500) goes to 0.
        if (mediaPlayer != null) mediaPlayer.setTime(Math.max(0, ms));
    }

    public long getTime() {
        return mediaPlayer != null ? mediaPlayer.getTime() : 0;
    }

    /** 0 unknown, 1 below 720 lines, 2 720 up to 1079, 3 1080 and more. */
    public int getVideoQuality() {
        // Reads the height of the current track: 720 gives 2, 1079 gives 2, 480 gives 1, and no
        // track or no player gives 0.
        Media.VideoTrack track = mediaPlayer != null ? mediaPlayer.getCurrentVideoTrack() : null;
        if (track == null || track.height <= 0) return 0;
        if (track.height < 720) return 1;
        if (track.height < 1080) return 2;
        return 3;
    }
}
