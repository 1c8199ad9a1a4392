// Stand-in for LibVLC on the JVM: replaces org.videolan.libvlc.MediaPlayer from the libvlc-all AAR,
// whose native code cannot load under Robolectric. Only the members the app calls.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A player without decoding. play() reports Opening; an http(s) media is first asked for (HEAD,
 * or GET when HEAD is not allowed) on a background thread, and an answer >= 400 or no answer at
 * all reports EncounteredError; otherwise Buffering (100) and Playing. While playing, the time
 * follows SystemClock.uptimeMillis() (Robolectric's clock) and TimeChanged/PositionChanged are
 * posted to the main looper every TICK_MS; a media with a length reports EndReached when the
 * time reaches it. Every event is delivered on the main looper.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int PositionChanged = 9;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Interval of TimeChanged/PositionChanged while playing, in ms of the main looper's clock. */
    static final long TICK_MS = 500L;

    private enum State { IDLE, OPENING, PLAYING, PAUSED, ENDED, ERROR }

    // What every opened media describes as its tracks.
    private static final TrackDescription[] AUDIO_TRACKS = {
            new TrackDescription(1, "Pista 1 - [Español]"),
            new TrackDescription(2, "Pista 2 - [English]"),
    };
    private static final TrackDescription[] SPU_TRACKS = {
            new TrackDescription(3, "Subtítulos 1 - [Español]"),
    };

    private final LibVLC libVLC;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private final Vout vout = new Vout();

    private volatile EventListener listener;
    private Media media;
    private State state = State.IDLE;
    private int openGeneration;      // a newer open, stop, setMedia or release voids older results
    private long length;             // ms, 0 = none (live, or not opened)
    private long baseTime;           // time at startedAt (or the frozen time when not playing)
    private long startedAt;          // SystemClock.uptimeMillis() when PLAYING began or last seek
    private int audioTrack = AUDIO_TRACKS[0].id;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;
    private VLCVideoLayout videoLayout;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    // ── media and transport ─────────────────────────────────────────────────────────────────

    public synchronized void setMedia(Media media) {
        halt();
        this.media = media;
        audioTrack = AUDIO_TRACKS[0].id;
        spuTrack = -1;
    }

    public synchronized Media getMedia() {
        return media;
    }

    public synchronized void play() {
        if (released || media == null) return;
        if (state == State.OPENING || state == State.PLAYING) return;
        if (state == State.PAUSED) {
            startedAt = now();
            state = State.PLAYING;
            emit(Event.Playing, 0f);
            scheduleTick();
            return;
        }
        final int generation = ++openGeneration;
        final Media m = media;
        state = State.OPENING;
        baseTime = 0L;
        length = 0L;
        emit(Event.Opening, 0f);
        if (!m.isHttp()) {
            main.post(() -> opened(generation, true, -1));
            return;
        }
        Thread probe = new Thread(() -> {
            double[] serverSeconds = {-1};
            boolean ok = probe(m.uri.toString(), serverSeconds);
            main.post(() -> opened(generation, ok, serverSeconds[0]));
        }, "libvlc-standin-open");
        probe.setDaemon(true);
        probe.start();
    }

    public synchronized void pause() {
        if (state != State.PLAYING) return;
        baseTime = currentTime();
        state = State.PAUSED;
        main.removeCallbacks(tick);
        emit(Event.Paused, 0f);
    }

    public synchronized void stop() {
        if (state == State.IDLE) return;
        halt();
        emit(Event.Stopped, 0f);
    }

    public synchronized boolean isPlaying() {
        return state == State.PLAYING;
    }

    public void release() {
        synchronized (this) {
            halt();
            released = true;
            videoLayout = null;
        }
        listener = null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    // ── time ────────────────────────────────────────────────────────────────────────────────

    /** ms; -1 without media, 0 when nothing is open. */
    public synchronized long getTime() {
        if (media == null) return -1L;
        return hasInput() ? currentTime() : 0L;
    }

    /** ms; -1 without media, 0 when nothing is open or the media is live. */
    public synchronized long getLength() {
        if (media == null) return -1L;
        return hasInput() ? length : 0L;
    }

    /** Seeks an open media that has a length; returns the new time, or -1 when it can't seek. */
    public synchronized long setTime(long time) {
        if ((state != State.PLAYING && state != State.PAUSED) || length <= 0) return -1L;
        baseTime = Math.max(0L, Math.min(time, length));
        startedAt = now();
        emit(Event.TimeChanged, 0f);
        emit(Event.PositionChanged, 0f);
        if (state == State.PLAYING) scheduleTick();
        return baseTime;
    }

    // ── picture and tracks (kept as set) ────────────────────────────────────────────────────

    public synchronized void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public synchronized String getAspectRatio() {
        return aspectRatio;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

    public synchronized float getScale() {
        return scale;
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return hasInput() ? AUDIO_TRACKS.clone() : null;
    }

    public synchronized int getAudioTrack() {
        return hasInput() ? audioTrack : -1;
    }

    public synchronized boolean setAudioTrack(int index) {
        if (!hasInput() || (index != -1 && !known(AUDIO_TRACKS, index))) return false;
        audioTrack = index;
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return hasInput() ? SPU_TRACKS.clone() : null;
    }

    public synchronized int getSpuTrack() {
        return hasInput() ? spuTrack : -1;
    }

    public synchronized boolean setSpuTrack(int index) {
        if (!hasInput() || (index != -1 && !known(SPU_TRACKS, index))) return false;
        spuTrack = index;
        return true;
    }

    // ── video output ────────────────────────────────────────────────────────────────────────

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm,
                                         boolean subtitles, boolean textureView) {
        videoLayout = surfaceFrame;
        vout.attachViews();
    }

    public synchronized void detachViews() {
        videoLayout = null;
        vout.detachViews();
    }

    private static final class Vout implements IVLCVout {
        Surface surface;
        SurfaceHolder holder;
        int width, height;
        boolean attached;

        @Override public synchronized void setVideoSurface(Surface surface, SurfaceHolder holder) {
            this.surface = surface;
            this.holder = holder;
        }

        @Override public synchronized void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public synchronized void attachViews() {
            attached = true;
        }

        @Override public synchronized void detachViews() {
            attached = false;
        }
    }

    // ── inside ──────────────────────────────────────────────────────────────────────────────

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private boolean hasInput() {
        return state == State.PLAYING || state == State.PAUSED || state == State.ENDED;
    }

    private long currentTime() {
        if (state != State.PLAYING) return baseTime;
        long t = baseTime + (now() - startedAt);
        return length > 0 ? Math.min(t, length) : t;
    }

    /** Back to IDLE without an event; results of an open still under way are voided. */
    private void halt() {
        openGeneration++;
        state = State.IDLE;
        baseTime = 0L;
        length = 0L;
        main.removeCallbacks(tick);
    }

    /** On the main looper: the open of generation `generation` finished. */
    private synchronized void opened(int generation, boolean ok, double serverSeconds) {
        if (generation != openGeneration || state != State.OPENING) return;
        if (!ok) {
            state = State.ERROR;
            emit(Event.EncounteredError, 0f);
            return;
        }
        length = media.lengthMs(serverSeconds);
        baseTime = 0L;
        startedAt = now();
        state = State.PLAYING;
        emit(Event.Buffering, 100f);
        emit(Event.Playing, 0f);
        scheduleTick();
    }

    private void scheduleTick() {
        main.removeCallbacks(tick);
        long delay = TICK_MS;
        if (length > 0) delay = Math.max(0L, Math.min(delay, length - currentTime()));
        main.postDelayed(tick, delay);
    }

    private synchronized void onTick() {
        if (state != State.PLAYING) return;
        long t = currentTime();
        emit(Event.TimeChanged, 0f);
        emit(Event.PositionChanged, 0f);
        if (length > 0 && t >= length) {
            baseTime = length;
            state = State.ENDED;
            emit(Event.EndReached, 0f);
            return;
        }
        scheduleTick();
    }

    /** Events always go through the main looper, in the order they were raised. */
    private void emit(int type, float buffering) {
        final Event event = new Event(type, buffering);
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(event);
        });
    }

    private static boolean known(TrackDescription[] tracks, int id) {
        for (TrackDescription t : tracks) if (t.id == id) return true;
        return false;
    }

    /** Asks the server for the media; false when it refuses (>= 400) or can't be reached. */
    private static boolean probe(String url, double[] serverSeconds) {
        try {
            int code = request(url, "HEAD", serverSeconds);
            if (code == 405 || code == 501) code = request(url, "GET", serverSeconds);
            return code > 0 && code < 400;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static int request(String url, String method, double[] serverSeconds) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            serverSeconds[0] = Media.parse(c.getHeaderField("X-Content-Duration"));
            return code;
        } finally {
            c.disconnect();
        }
    }
}
