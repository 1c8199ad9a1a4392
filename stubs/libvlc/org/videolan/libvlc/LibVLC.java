// Stand-in for LibVLC on the JVM: replaces org.videolan.libvlc.LibVLC from the libvlc-all AAR,
// whose native code cannot load under Robolectric. Only the members the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The library instance: keeps the context and the command-line style options it was given. */
public class LibVLC {
    final Context context;
    final List<String> options;
    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }
}
