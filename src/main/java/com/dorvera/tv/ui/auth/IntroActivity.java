/*
 * Plays a startup intro video full screen, then hands off to the next screen. launchCachedIntro()
 * decides from the "startup_config" preferences whether to replace the launching activity with
 * this one. This activity then plays a download cached under files/startup_intro, downloads the
 * video on a background thread, or falls back to a bundled asset. Main-thread flags such as
 * finished, paused, prepared and sourceGeneration are shared by the player listeners, the handler
 * timers and the download callback. A preparation watchdog and a polling playback watchdog move on
 * when the player stalls, and finishFlow() starts the next activity at most once.
 */
package com.dorvera.tv.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dorvera.tv.utils.StartupDevice359;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class IntroActivity extends Activity {
    /**
     * A downloaded intro is reused for 24 hours (86,400,000 ms), measured from the file's
     * modification time.
     */
    private static final long CACHE_TTL_MILLIS = 24L * 60L * 60L * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView video;
    private boolean tv;
    private boolean preflight;
    /**
     * Once true, every player listener, timer and download callback returns without acting.
     */
    private boolean finished;
    private String nextClass;
    private boolean paused;
    /**
     * Holds a finish request that arrived while paused until onResume can carry it out.
     */
    private boolean pendingFinish;
    private boolean sourceStarted;
    private boolean prepared;
    private boolean fallbackUsed;
    /**
     * Incremented by each play() call, so watchdogs armed for an earlier source ignore themselves.
     */
    private int sourceGeneration;
    private int resumePosition;
    private long playbackDeadline;
    /**
     * Set only for files inside the cache directory, so discarding it never deletes the copied
     * fallback asset.
     */
    private File cachedSource;
    private Runnable preparationWatchdog;
    private Runnable playbackWatchdog;

    /**
     * True only when the Activity's intent carries intro_completed, which finishFlow() adds after
     * a preflight launch.
     */
    public static boolean hasCompleted(Context context) {
        return context instanceof Activity
                && ((Activity) context).getIntent() != null
                && ((Activity) context).getIntent()
                        .getBooleanExtra("intro_completed", false);
    }

    /**
     * Returns true after starting the intro and finishing the caller; the intro later relaunches
     * the caller's class with intro_completed, so that second call returns false and no loop
     * forms.
     */
    public static boolean launchCachedIntro(Activity activity, boolean fallbackTv) {
        boolean isTv = StartupDevice359.resolveTv(activity, fallbackTv);
        SharedPreferences prefs = activity.getSharedPreferences("startup_config", Context.MODE_PRIVATE);
        // The one-time skip flag is consumed on every launch.
        boolean skipOnce = prefs.getBoolean("intro_skip_once", false);
        prefs.edit().remove("intro_skip_once").apply();
        // The intro stays off unless intro_enabled has been stored as true.
        if (skipOnce || hasCompleted(activity) || !prefs.getBoolean("intro_enabled", false)) return false;
        // TV devices use the horizontal URL and other devices use the vertical one.
        String url = prefs.getString(isTv ? "intro_horizontal_url" : "intro_vertical_url", "");
        if (url == null || url.trim().isEmpty()) return false;
        Intent intro = new Intent(activity, IntroActivity.class)
                .putExtra("intro_url", url)
                .putExtra("is_tv", isTv)
                .putExtra("next_class", activity.getClass().getName())
                .putExtra("preflight_intro", true);
        activity.startActivity(intro);
        activity.finish();
        return true;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent input = getIntent();
        tv = StartupDevice359.normalizeIntroIntent(this, input);
        preflight = input.getBooleanExtra("preflight_intro", false);
        nextClass = input.getStringExtra("next_class");
        setRequestedOrientation(tv
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        setContentView(root);
        video.setOnCompletionListener(player -> finishFlow());
        // The first error deletes any cached file and switches to the fallback, and an error
        // during the fallback ends the flow; returning true marks the error as handled.
        video.setOnErrorListener((player, what, extra) -> {
            if (!finished && !isDestroyed()) {
                Log.w("StartupIntro", "Playback unavailable; using local fallback");
                discardCachedSource();
                if (!fallbackUsed) playFallback();
                else finishFlow();
            }
            return true;
        });
        video.setOnPreparedListener(player -> {
            if (finished || isDestroyed()) return;
            prepared = true;
            cancelPreparationWatchdog();
            try {
                player.setLooping(false);
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                if (resumePosition > 0) video.seekTo(resumePosition);
                if (!paused) video.start();
                int duration = player.getDuration();
                // The deadline is duration plus 5 s, clamped to 5–120 s: 30,000 ms gives 35 s, a
                // duration of -1 gives 5 s, and a 10-minute video gives 120 s.
                playbackDeadline = SystemClock.elapsedRealtime()
                        + Math.max(5_000, Math.min(120_000, duration + 5_000));
                schedulePlaybackWatchdog();
                Log.i("StartupIntro", "Prepared " + (tv ? "TV" : "mobile")
                        + " intro duration=" + duration);
            } catch (RuntimeException ignored) {
                finishFlow();
            }
        });
        String source = input.getStringExtra("intro_url");
        // Without a URL there is nothing to play, so the flow goes straight to the next screen.
        if (source == null || source.trim().isEmpty()) {
            finishFlow();
            return;
        }
        // Restores the position that onSaveInstanceState stored before recreation.
        if (state != null) resumePosition = state.getInt("intro_position", 0);
        loadSource(source.trim());
    }

    private void loadSource(String source) {
        File cacheDir = new File(getFilesDir(), "startup_intro");
        cacheDir.mkdirs();
        // Cached files are named by the SHA-256 digest of the source URL.
        File cached = new File(cacheDir, digest(source) + ".mp4");
        pruneCache(cacheDir, cached);
        // A negative age, such as after the clock is set back, makes the file stale.
        long age = System.currentTimeMillis() - cached.lastModified();
        // A cached file is used only when it is larger than 1024 bytes and younger than the TTL.
        if(cached.isFile() && cached.length() > 1024 && age >= 0 && age < CACHE_TTL_MILLIS){
            play(cached); return;
        }
        cached.delete();
        // After 6.5 s the bundled fallback plays if nothing has started; a download that finishes
        // later is then ignored because sourceStarted is set.
        handler.postDelayed(() -> {
            if (!sourceStarted && !finished) playFallback();
        }, 6_500);
        new Thread(() -> {
            // Writes to a uniquely named temporary file that is renamed only when complete, so a
            // partial download never carries the .mp4 name; the finally block deletes any
            // leftover.
            File part=new File(cacheDir,cached.getName()+"."+System.nanoTime()+".tmp");
            HttpURLConnection connection=null;
            boolean ready=false;
            try{
                URL url=new URL(source);
                if(!url.getProtocol().equals("https") && !url.getProtocol().equals("http"))
                    throw new IllegalArgumentException();
                connection=(HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                connection.setRequestProperty("User-Agent","Entreteni2TV-PLUS/3.0");
                if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
                    throw new IOException();
                try(InputStream in=connection.getInputStream();
                    FileOutputStream out=new FileOutputStream(part)){
                    byte[] buffer=new byte[32_768];
                    long total=0;
                    long deadline=SystemClock.elapsedRealtime()+20_000;
                    for(int read;(read=in.read(buffer))!=-1;) {
                        total+=read;
                        // Stops after 40 MiB or 20 s in total, on top of the 5 s limit for each
                        // read.
                        if(total>40L*1024*1024
                                || SystemClock.elapsedRealtime()>deadline)
                            throw new IOException();
                        out.write(buffer,0,read);
                    }
                    // Bodies under 1024 bytes are rejected, matching the size check used for cache
                    // hits.
                    if(total<1024) throw new IOException();
                }
                ready=part.renameTo(cached);
                if(ready) pruneCache(cacheDir,cached);
            }catch(Exception e){
                Log.w("StartupIntro","Intro download unavailable; local fallback retained");
            }finally{
                if(connection!=null) connection.disconnect();
                part.delete();
            }
            // Back on the main thread, skip if the activity ended or another source already started.
            final boolean downloaded=ready;
            handler.post(()->{
                if(finished||isDestroyed()||sourceStarted) return;
                if(downloaded) play(cached);
                else playFallback();
            });
        }, "startup-intro-cache").start();
    }

    /**
     * Leaves at most four .mp4 files, sorting keep first and then newest first; with six files
     * present, keep and the three newest stay and the two oldest are deleted.
     */
    private static void pruneCache(File cacheDir, File keep) {
        File[] files=cacheDir.listFiles(file->file.isFile()
                && file.getName().endsWith(".mp4"));
        if(files==null || files.length<=4) return;
        Arrays.sort(files,(left,right)->{
            if(left.equals(keep)) return right.equals(keep)?0:-1;
            if(right.equals(keep)) return 1;
            return Long.compare(right.lastModified(),left.lastModified());
        });
        for(int index=4;index<files.length;index++) files[index].delete();
    }

    // Deletes the current source if it came from the intro cache directory.
    private void discardCachedSource() {
        File source=cachedSource; cachedSource=null;
        if(source==null) return;
        File cacheDir=new File(getFilesDir(),"startup_intro");
        if(cacheDir.equals(source.getParentFile())) source.delete();
    }

    /**
     * Produces 64 lowercase hex characters, so the same URL always maps to the same cache file
     * name.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the asset into app files once and reuses it when it is at least 1024 bytes.
     * fallbackUsed is set before any attempt, so a later failure ends the flow instead of
     * retrying, and resumePosition is cleared so the fallback starts at the beginning.
     */
    private void playFallback() {
        if (finished || isDestroyed()) return;
        fallbackUsed = true;
        File out = new File(getFilesDir(), tv ? "intro-default-tv.mp4"
                : "intro-default-mobile.mp4");
        try {
            if (!out.isFile() || out.length() < 1024) {
                try (InputStream in = getAssets().open(tv ? "intro-default-tv.mp4"
                        : "intro-default-mobile.mp4");
                     FileOutputStream file = new FileOutputStream(out)) {
                    byte[] buffer = new byte[32_768];
                    for (int read; (read = in.read(buffer)) != -1;) {
                        file.write(buffer, 0, read);
                    }
                }
            }
            resumePosition = 0;
            play(out);
        } catch (Exception ignored) {
            finishFlow();
        }
    }

    /**
     * Marks the new source unprepared and advances the generation before setting the URI, so
     * callbacks from the previous source cannot pass for this one.
     */
    private void play(File source) {
        if (finished || isDestroyed()) return;
        cachedSource = new File(getFilesDir(), "startup_intro").equals(source.getParentFile())
                ? source : null;
        sourceStarted = true;
        prepared = false;
        int generation = ++sourceGeneration;
        try {
            video.setVideoURI(Uri.fromFile(source));
            if (!paused) video.start();
            schedulePreparationWatchdog(generation);
        } catch (RuntimeException ignored) {
            discardCachedSource();
            if (!fallbackUsed) playFallback();
            else finishFlow();
        }
    }

    private void cancelPreparationWatchdog() {
        if (preparationWatchdog != null) {
            handler.removeCallbacks(preparationWatchdog);
        }
        preparationWatchdog = null;
    }

    /**
     * Waits 12 s for preparation; while paused it is not armed, and onResume arms it again.
     */
    private void schedulePreparationWatchdog(int generation) {
        cancelPreparationWatchdog();
        if (paused) return;
        // Falls back if the same source has not been prepared within the timeout.
        preparationWatchdog = () -> {
            preparationWatchdog = null;
            if (finished || isDestroyed() || paused || generation != sourceGeneration
                    || prepared) {
                return;
            }
            discardCachedSource();
            if (!fallbackUsed) playFallback();
            else finishFlow();
        };
        handler.postDelayed(preparationWatchdog, 12_000);
    }

    /**
     * Checks every 2 s instead of using one long timer, which lets onPause cancel it and onResume
     * recompute the deadline.
     */
    private void schedulePlaybackWatchdog() {
        if (playbackWatchdog != null) {
            handler.removeCallbacks(playbackWatchdog);
        }
        int generation = sourceGeneration;
        playbackWatchdog = () -> {
            playbackWatchdog = null;
            if (finished || isDestroyed() || generation != sourceGeneration
                    || paused) {
                return;
            }
            if (SystemClock.elapsedRealtime() >= playbackDeadline) {
                finishFlow();
            } else {
                schedulePlaybackWatchdog();
            }
        };
        handler.postDelayed(playbackWatchdog, 2_000);
    }

    /**
     * Runs at most once; when called while paused, it only records the request so the next screen
     * is not started in the background.
     */
    public void finishFlow() {
        if (finished || isFinishing() || isDestroyed()) return;
        if (paused) {
            pendingFinish = true;
            return;
        }
        finished = true;
        handler.removeCallbacksAndMessages(null);
        releaseVideo();
        try {
            Class<?> destination = Class.forName(nextClass == null
                    ? "com.dorvera.tv.ui.auth.LoginActivity" : nextClass);
            // Only classes under this package's ".ui." subpackage, other than this activity, may
            // be started; anything else falls back to the login screen.
            if (!destination.getName().startsWith(getPackageName() + ".ui.")
                    || destination == IntroActivity.class) {
                throw new IllegalArgumentException();
            }
            Intent next = new Intent(this, destination);
            // The completion flag is added only for preflight launches, so the launching activity
            // skips the intro on its relaunch.
            if (preflight) next.putExtra("intro_completed", true);
            startActivity(next);
        } catch (Exception ignored) {
            try {
                startActivity(new Intent().setClassName(this,
                        "com.dorvera.tv.ui.auth.LoginActivity"));
            } catch (RuntimeException secondary) {
                // The login fallback could not be started either.
            }
        }
        finish();
    }

    /**
     * Detaches the listeners before stopping, so events from the stopping player reach no handler.
     */
    private void releaseVideo() {
        if (video == null) return;
        video.setOnPreparedListener(null);
        video.setOnErrorListener(null);
        video.setOnCompletionListener(null);
        try {
            video.stopPlayback();
        } catch (RuntimeException ignored) {
            // Nothing else can be recovered during teardown.
        }
    }

    /**
     * Stops both watchdogs so paused time does not use up their limits, and saves the position
     * only once playback was prepared.
     */
    @Override protected void onPause() {
        paused = true;
        cancelPreparationWatchdog();
        if (playbackWatchdog != null) {
            handler.removeCallbacks(playbackWatchdog);
        }
        playbackWatchdog = null;
        try {
            if (prepared) {
                resumePosition = video.getCurrentPosition();
                video.pause();
            }
        } catch (RuntimeException ignored) {
            // The VideoView is not in a state that can report its position.
        }
        super.onPause();
    }

    /**
     * A deferred finish runs first. Otherwise the remaining time sets the new deadline, e.g.
     * duration 30,000 and position 12,000 give 23 s, with no 120 s cap. A source that started but
     * was not prepared gets its preparation watchdog again.
     */
    @Override protected void onResume() {
        super.onResume();
        paused = false;
        if (pendingFinish) {
            pendingFinish = false;
            finishFlow();
            return;
        }
        if (prepared && !finished) {
            try {
                video.seekTo(resumePosition);
                video.start();
                playbackDeadline = SystemClock.elapsedRealtime()
                        + Math.max(5_000, video.getDuration() - resumePosition + 5_000);
                schedulePlaybackWatchdog();
            } catch (RuntimeException ignored) {
                finishFlow();
            }
        } else if (sourceStarted && !finished) {
            schedulePreparationWatchdog(sourceGeneration);
        }
    }

    /**
     * Uses the live position only when prepared, since an unprepared VideoView has no meaningful
     * position.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        try {
            state.putInt("intro_position", prepared
                    ? video.getCurrentPosition() : resumePosition);
        } catch (RuntimeException ignored) {
            // The position is unavailable; nothing is saved.
        }
        super.onSaveInstanceState(state);
    }

    /**
     * Setting finished here makes a download that completes later ignore its callback.
     */
    @Override protected void onDestroy() {
        finished = true;
        handler.removeCallbacksAndMessages(null);
        releaseVideo();
        super.onDestroy();
    }

    /**
     * Back skips the rest of the intro and goes on to the next screen instead of leaving the app.
     */
    @Override public void onBackPressed() {
        finishFlow();
    }
}
