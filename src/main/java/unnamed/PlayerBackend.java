/*
 * Lets the activities drive either player fragment the same way: set the url and size, then start.
 */
package unnamed;

/** A video player fragment (VLC or ExoPlayer); the activities cast it to Fragment to show it. */
public interface PlayerBackend {
    void setUrl(String url);

    void setSize(int width, int height);

    /** Starts the url once the fragment is attached; may also be called by hand before that. */
    void onResume();
}
