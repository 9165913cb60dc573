/*
 * Plays a stream with ExoPlayer inside a fragment, and provides PlayerBackend through setUrl and
 * setSize. onCreateView creates the SurfaceView. onResume builds and prepares the player on its
 * first call once both the URL and the view exist, and resumes playback on every call. onPause
 * pauses the player, and onDestroy releases it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

/** The ExoPlayer backend: plays videoUrl on its own SurfaceView. */
public class ExoPlayerFragment extends Fragment implements PlayerBackend {
    public ExoPlayer player;
    public String videoUrl;

    public SurfaceView surfaceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(inflater.getContext());
        return surfaceView;
    }

    @Override
    public void setUrl(String url) {
        // Only stores the URL; playback begins at the next onResume.
        videoUrl = url;
    }

    @Override
    public void setSize(int width, int height) {
        // ExoPlayer follows the SurfaceView's own size.
    }

    /** The same contract as PlayerFragment.onResume: starts once attached and a url is set. */
    @Override
    public void onResume() {
        super.onResume();
        // Returns early before attachment, before the view exists or before a URL is set, so a URL
        // set later needs another onResume to start.
        if (videoUrl == null || !isAdded() || surfaceView == null) return;

        // The player is built only once; later calls reuse it, so a URL changed after the start is
        // not loaded here.
        if (player == null) {
            player = new ExoPlayer.Builder(requireContext()).build();
            player.setVideoSurfaceView(surfaceView);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.prepare();
        }
        player.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) player.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Cleared after release, so a later onResume builds a new player instead of using the
            // released one.
            player = null;
        }
    }
}
