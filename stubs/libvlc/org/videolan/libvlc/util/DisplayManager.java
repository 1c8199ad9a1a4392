// Stand-in for LibVLC on the JVM: replaces org.videolan.libvlc.util.DisplayManager from the
// libvlc-all AAR, whose native code cannot load under Robolectric. The app only names the type
// (a null argument of MediaPlayer.attachViews), so it has no members.
package org.videolan.libvlc.util;

public class DisplayManager {
}
