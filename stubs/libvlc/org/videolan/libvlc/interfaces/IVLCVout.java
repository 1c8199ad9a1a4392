// Stand-in for LibVLC on the JVM: replaces org.videolan.libvlc.interfaces.IVLCVout from the
// libvlc-all AAR, whose native code cannot load under Robolectric. Only the members the app calls.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

/** The video output of a MediaPlayer (MediaPlayer.getVLCVout()). */
public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
