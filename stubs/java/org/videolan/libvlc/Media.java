// Stands in for org.videolan.libvlc.Media of org.videolan.android:libvlc-all, LibVLC's native video
// renderer, which cannot load on the JVM. A media is just its URI; MediaPlayer opens it.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    /** The size of the video track, known once the player has opened the media. */
    public static class VideoTrack {
        public int width;
        public int height;

        VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Empty here; the real Media's release frees native resources.
     */
    public void release() {
    }
}
