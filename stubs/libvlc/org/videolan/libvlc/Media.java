// Stand-in for LibVLC on the JVM: replaces org.videolan.libvlc.Media from the libvlc-all AAR,
// whose native code cannot load under Robolectric. Only the members the app calls.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A media location plus its options. Its length, as this stand-in describes it:
 * a live URL (path containing "/live/") has none and never ends; anything else has the length
 * given by the option ":duration=SECONDS", else by the URL query parameter "duration" (seconds),
 * else by the server's X-Content-Duration header (seconds), else 10 minutes.
 */
public class Media {
    static final long DEFAULT_LENGTH_MS = 10L * 60L * 1000L;

    final LibVLC libVLC;
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hwDecoderEnabled = true;
    private volatile boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public void addOption(String option) {
        if (option != null) synchronized (options) { options.add(option); }
    }

    /** Drops the caller's reference; a player the media was handed to keeps using it. */
    public void release() {
        released = true;
    }

    boolean isLive() {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.contains("/live/");
    }

    boolean isHttp() {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Length in ms once opened; 0 for live. serverSeconds < 0 when the server gave none. */
    long lengthMs(double serverSeconds) {
        if (isLive()) return 0L;
        double seconds = -1;
        synchronized (options) {
            for (String o : options) {
                if (o.startsWith(":duration=")) seconds = parse(o.substring(":duration=".length()));
            }
        }
        if (seconds <= 0 && uri != null && uri.isHierarchical()) {
            seconds = parse(uri.getQueryParameter("duration"));
        }
        if (seconds <= 0) seconds = serverSeconds;
        return seconds > 0 ? (long) (seconds * 1000.0) : DEFAULT_LENGTH_MS;
    }

    static double parse(String s) {
        if (s == null) return -1;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return -1; }
    }
}
