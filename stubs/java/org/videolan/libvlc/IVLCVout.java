// Stands in for org.videolan.libvlc.IVLCVout of org.videolan.android:libvlc-all, LibVLC's native video
// renderer, which cannot load on the JVM. The stand-in draws nothing: its implementation in
// MediaPlayer only keeps the view and the window size it is given.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
