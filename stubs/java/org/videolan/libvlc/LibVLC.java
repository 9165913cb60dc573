// Stands in for org.videolan.libvlc.LibVLC of org.videolan.android:libvlc-all, LibVLC's native video
// renderer, which cannot load on the JVM. Only the members this app calls; it holds no engine.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    /** The options (VLC command-line switches) are accepted and not used by the stand-in. */
    public LibVLC(Context context, ArrayList<String> options) {
    }

    /**
     * Empty here, whereas LibVLC's release frees its native instance.
     */
    public void release() {
    }
}
