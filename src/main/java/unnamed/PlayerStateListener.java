/*
 * Callback through which a player reports its playback state as a small number.
 */
package unnamed;

public interface PlayerStateListener {
    /** 1 opening or buffering, 2 playing, 3 paused, 4 stopped, 5 ended or error. */
    void onStateChanged(int state);
}
