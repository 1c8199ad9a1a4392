/*
 * Paints seasonal decorations over an app's activities: an animated full-window overlay with a
 * glow, a garland and particles, plus drawables added to the view overlays of tabs, buttons,
 * headers, cards and profile avatars. init registers lifecycle callbacks once, and each eligible
 * activity gets an ActivityController stored in a weak map. The controller installs the overlay,
 * listens for layout, scroll and focus changes, and rescans the content tree with throttling. A
 * background thread polls the panel config and caches the response body in shared preferences.
 * resolveConfig reads that cache, then a local QA file, and a changed body makes
 * refreshAllActivities rescan every controller on the main thread.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Seasonal overlay and view decorations applied across the app's activities,
 * driven by the panel config and the activity lifecycle.
 */
public final class SeasonalTheme360 {

    /**
     * Shared preferences file that holds the cached panel response under the key config_json; the
     * poller writes it, and resolveConfig and resolveTraditionalSpec read it.
     */
    private static final String PANEL_PREFS = "panel_preload";
    /**
     * Endpoint for the config poll; pollPanelConfigAsync appends query parameters to it on every
     * request.
     */
    private static final String REMOTE_CONFIG_URL = "https://panel.example/api/config.php";
    /**
     * Fixed id given to the overlay view so ensureOverlayInstalled can find an overlay already
     * added to a decor view instead of adding a second one.
     */
    private static final int OVERLAY_VIEW_ID = 0x7F0A7E60;
    /**
     * View tag key under which a button's ButtonSeasonalDrawable is kept, so later scans can
     * update it in place or remove it when button accents are turned off.
     */
    private static final int TAG_BUTTON_DECORATED = 0x7F0A7E62;
    /**
     * Tag key shared by the profiles title, section header and card decorations. Each decorate
     * method reuses only its own drawable type, but the disabled branches remove any Drawable
     * found under this key.
     */
    private static final int TAG_SECTION_DECORATED = 0x7F0A7E63;
    /**
     * Tag key holding the Top 10 number's text color from before the gradient shader was applied;
     * its presence marks the view as decorated, and it is restored when section accents are turned
     * off.
     */
    private static final int TAG_TOP10_ORIG_COLOR = 0x7F0A7E64;
    /**
     * Tag key for the MainNavTabDrawable attached to a main navigation tab, reused and updated on
     * every later scan.
     */
    private static final int TAG_MAIN_TAB_DECORATED = 0x7F0A7E65;
    /**
     * Tag key marking that the touch listener is already installed on a tab, so repeated scans do
     * not keep replacing it with new listener objects.
     */
    private static final int TAG_MAIN_TAB_TOUCH_HOOK = 0x7F0A7E66;
    /**
     * Tag key for the ProfileAvatarSeasonalDrawable attached to an avatar container.
     */
    private static final int TAG_PROFILE_CARD_DECORATED = 0x7F0A7E67;

    /**
     * Set once inside the class lock in init; volatile so the unlocked fast path in init sees the
     * value from any thread.
     */
    private static volatile boolean sInitialized = false;
    /**
     * True while a poll thread runs; the thread clears it in its finally block, so a failed or
     * timed-out request still lets later polls start.
     */
    private static volatile boolean sPollingInFlight = false;
    /**
     * elapsedRealtime at which the last poll started, compared against the 4500 ms throttle in
     * pollPanelConfigAsync.
     */
    private static volatile long sLastPollMs = 0L;
    /**
     * Controllers keyed weakly by activity. Every read, write and iteration in this class
     * synchronizes on the map itself, since lifecycle callbacks, the public hooks and refreshes
     * all touch it.
     */
    private static final WeakHashMap<Activity, ActivityController> sControllers = new WeakHashMap<>();
    /**
     * Main-looper handler used for deferred scans, periodic polls and for moving refreshes from
     * the poll thread onto the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static helper only; the private constructor prevents instances.
     */
    private SeasonalTheme360() {}

    /**
     * Manual resume hook: ensures setup, gives the activity a controller, resumes it and requests
     * a throttled poll. Activities excluded by isEligibleActivity stop right after init; a null
     * activity does nothing at all.
     */
    public static void onResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        // If the application context is not an Application, init returns without attaching, so the
        // attachToActivity call below still guarantees a controller exists; otherwise that call
        // finds one already in the map and returns.
        init(activity);
        if (!isEligibleActivity(activity)) {
            return;
        }
        attachToActivity(activity);
        ActivityController controller;
        synchronized (sControllers) {
            controller = sControllers.get(activity);
        }
        // The controller can be missing only if attach could not run, such as when no ViewGroup
        // decor view exists; attachToActivity still stores it in that case, so this is normally
        // non-null.
        if (controller != null) {
            controller.onResume();
        }
        // Non-forced poll: it is skipped while another poll is running or when the previous one
        // began less than 4500 ms ago.
        pollPanelConfigAsync(activity.getApplicationContext(), false);
    }

    /**
     * Pauses the overlay animation and removes the controller's scheduled poll and scan callbacks;
     * activities without a controller are ignored.
     */
    public static void onPaused(Activity activity) {
        if (activity == null) {
            return;
        }
        ActivityController controller;
        synchronized (sControllers) {
            controller = sControllers.get(activity);
        }
        if (controller != null) {
            controller.onPause();
        }
    }

    /**
     * The controller is removed from the map before onDestroy runs, so any later attach for the
     * same activity would build a fresh controller rather than reuse a torn-down one.
     */
    public static void onDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }
        ActivityController controller;
        synchronized (sControllers) {
            controller = sControllers.remove(activity);
        }
        if (controller != null) {
            controller.onDestroy();
        }
    }

    /**
     * Registers one set of lifecycle callbacks on the Application, attaches the calling activity
     * if it is one, and starts a forced poll. Contexts whose application context is not an
     * Application are ignored, and later calls only attach the activity.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        if (!(appCtx instanceof Application)) {
            return;
        }
        // Fast path without taking the lock after the first successful call.
        if (sInitialized) {
            if (context instanceof Activity) {
                attachToActivity((Activity) context);
            }
            return;
        }
        // Double-checked locking: the second test inside the lock stops two threads that both
        // passed the first test from registering the callbacks twice.
        synchronized (SeasonalTheme360.class) {
            if (sInitialized) {
                return;
            }
            sInitialized = true;

            ((Application) appCtx).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // attachToActivity returns for ineligible activities and for ones already in
                    // the map, so of the created, started and resumed calls only the first creates
                    // a controller.
                    attachToActivity(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    attachToActivity(activity);
                }

                // Same steps as the public onResumed hook, minus the init call, since the
                // callbacks only exist once init has run.
                @Override
                public void onActivityResumed(Activity activity) {
                    attachToActivity(activity);
                    ActivityController controller;
                    synchronized (sControllers) {
                        controller = sControllers.get(activity);
                    }
                    if (controller != null) {
                        controller.onResume();
                    }
                    // Every resume also asks for a throttled poll, so returning to a screen picks
                    // up panel changes within a few seconds.
                    pollPanelConfigAsync(activity.getApplicationContext(), false);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    ActivityController controller;
                    synchronized (sControllers) {
                        controller = sControllers.get(activity);
                    }
                    if (controller != null) {
                        controller.onPause();
                    }
                }

                // Stop and save-state need no work: pause already stops the animation and the
                // scheduled callbacks.
                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                // Mirrors onDestroyed: remove under the lock, then tear down outside it.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    ActivityController controller;
                    synchronized (sControllers) {
                        controller = sControllers.remove(activity);
                    }
                    if (controller != null) {
                        controller.onDestroy();
                    }
                }
            });

            // Attach the activity that triggered setup, since its created and started callbacks
            // may already have fired before registration.
            if (context instanceof Activity) {
                attachToActivity((Activity) context);
            }

            // Forced poll on first setup bypasses both the in-flight flag and the 4500 ms
            // throttle.
            pollPanelConfigAsync(appCtx, true);
        }
    }

    /**
     * Excludes player, splash, intro and update screens by simple class name only; a class with
     * any other name, including a subclass with its own name, counts as eligible.
     */
    private static boolean isEligibleActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        final String name = activity.getClass().getSimpleName();
        if ("PlayerActivity".equals(name) || "TvPlayerActivity".equals(name)) {
            return false;
        }
        if ("SplashActivity".equals(name) || "IntroActivity".equals(name) || "UpdateActivity".equals(name)) {
            return false;
        }
        return true;
    }

    /**
     * Creates, stores and attaches a controller under the map lock; the containsKey check makes
     * repeated calls for the same activity no-ops.
     */
    private static void attachToActivity(Activity activity) {
        if (!isEligibleActivity(activity)) {
            return;
        }
        synchronized (sControllers) {
            if (sControllers.containsKey(activity)) {
                return;
            }
            ActivityController controller = new ActivityController(activity);
            sControllers.put(activity, controller);
            // attach only posts the overlay install to the decor view and registers tree
            // listeners, so the overlay itself is created later on the main thread.
            controller.attach();
        }
    }

    /**
     * Callable from the poll thread: the loop is posted to the main handler, so each controller
     * re-resolves config and rescans on the UI thread, while holding the map lock.
     */
    public static void refreshAllActivities() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sControllers) {
                    for (ActivityController controller : sControllers.values()) {
                        if (controller != null) {
                            controller.refreshTheme();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts one background request unless throttled. Example: a poll at 10000 ms stores
     * sLastPollMs; a non-forced call at 13000 ms sees 3000 < 4500 and returns, while one at 15000
     * ms goes ahead if no poll is still running.
     */
    private static void pollPanelConfigAsync(final Context appCtx, boolean force) {
        if (appCtx == null) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        if (!force && (sPollingInFlight || now - sLastPollMs < 4500L)) {
            return;
        }
        // Both fields are set on the calling thread before the worker starts, so the next call
        // from that thread is throttled immediately.
        sPollingInFlight = true;
        sLastPollMs = now;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The appended fixed flag and current time give every request a distinct URL;
                    // together with setUseCaches(false) and the no-cache header this keeps cached
                    // responses from being returned.
                    URL u = new URL(REMOTE_CONFIG_URL + "?fresh=1&t=" + System.currentTimeMillis());
                    conn = (HttpURLConnection) u.openConnection();
                    // Each of the connect and read phases may take up to 4500 ms before the
                    // request throws into the catch below.
                    conn.setConnectTimeout(4500);
                    conn.setReadTimeout(4500);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    // Any status other than 200 leaves the cached config untouched.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the stored body is the response lines
                        // joined together; the next poll compares against that same joined form,
                        // so comparisons stay consistent.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        String body = sb.toString();
                        // A response that does not contain the text remote_config is discarded, so
                        // it never replaces the cached body.
                        if (body.contains("remote_config")) {
                            SharedPreferences sp = appCtx.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE);
                            // Only a changed body is saved and triggers a refresh. apply writes to
                            // disk asynchronously but updates the in-memory preferences at once,
                            // so the posted refresh already reads the new value.
                            if (!body.equals(sp.getString("config_json", ""))) {
                                sp.edit().putString("config_json", body).apply();
                                refreshAllActivities();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                    sPollingInFlight = false;
                }
            }
        }, "SeasonalThemePoll").start();
    }

    /**
     * Builds the effective config in three layers: built-in defaults, then
     * remote_config.seasonalTheme from the cached body, then the optional QA file. With no cache
     * and no file the result is an enabled christmas theme at normal intensity.
     */
    public static ThemeConfig resolveConfig(Context context) {
        boolean enabled = true;
        String theme = "christmas";
        String scope = "test_only";
        boolean particles = true;
        boolean garland = true;
        boolean buttonAccents = true;
        boolean sectionAccents = true;
        String intensity = "normal";

        // An unparsable cached body throws in the JSONObject constructor before any field is
        // reassigned, so the defaults survive.
        try {
            SharedPreferences sp = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE);
            String raw = sp.getString("config_json", null);
            if (raw != null && !raw.isEmpty()) {
                JSONObject root = new JSONObject(raw);
                JSONObject rc = root.optJSONObject("remote_config");
                if (rc != null) {
                    JSONObject st = rc.optJSONObject("seasonalTheme");
                    if (st != null) {
                        // Once a seasonalTheme object exists, a missing enabled key means
                        // disabled, unlike the enabled default used when there is no such object.
                        enabled = st.optBoolean("enabled", false);
                        theme = st.optString("theme", "christmas");
                        scope = st.optString("scope", "test_only");
                        particles = st.optBoolean("particles", true);
                        garland = st.optBoolean("garland", true);
                        buttonAccents = st.optBoolean("buttonAccents", true);
                        sectionAccents = st.optBoolean("sectionAccents", true);
                        intensity = st.optString("intensity", "normal");
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Local QA override: internal files dir first, external files dir as fallback
        try {
            // The internal files dir is tried first; the external one is only consulted when the
            // internal file is missing or too short.
            File f = new File(context.getFilesDir(), "seasonal_qa.json");
            // Files of two bytes or fewer count as absent, which also skips an empty file or a
            // bare {}.
            if (!f.isFile() || f.length() <= 2) {
                f = new File(context.getExternalFilesDir(null), "seasonal_qa.json");
            }
            if (f.isFile() && f.length() > 2) {
                FileInputStream fis = new FileInputStream(f);
                // At most 4096 bytes are read in one read call; text cut short so that it is no
                // longer valid JSON throws in the constructor below, and the catch keeps the
                // values from the earlier layers.
                byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
                int n = fis.read(buf);
                fis.close();
                // n is -1 at end of stream or 0 for nothing read; either way the file is ignored.
                if (n > 0) {
                    String qa = new String(buf, 0, n, "UTF-8");
                    JSONObject q = new JSONObject(qa);
                    // Each key present in the QA file overrides the value resolved so far; missing
                    // keys fall back to that value, so a file with only theme changes nothing
                    // else.
                    enabled = q.optBoolean("enabled", enabled);
                    theme = q.optString("theme", theme);
                    scope = q.optString("scope", scope);
                    particles = q.optBoolean("particles", particles);
                    garland = q.optBoolean("garland", garland);
                    buttonAccents = q.optBoolean("buttonAccents", buttonAccents);
                    sectionAccents = q.optBoolean("sectionAccents", sectionAccents);
                    intensity = q.optString("intensity", intensity);
                }
            }
        } catch (Throwable ignored) {
        }

        // ThemeConfig itself turns enabled off when the theme is none, whatever the flag says.
        return new ThemeConfig(enabled, theme, scope, particles, garland, buttonAccents, sectionAccents, intensity);
    }

    /**
     * Maps a theme id to fixed colors, a bulb palette, a particle type and garland support; any
     * other id, including null and none, gets the christmas spec. The drawing code branches on
     * particleType: 0 christmas, 1 new_year, 2 valentine, 3 summer, 4 halloween, 5 fiestas.
     */
    public static ThemeSpec getThemeSpec(String themeId) {
        if ("new_year".equals(themeId)) {
            return new ThemeSpec(
                "new_year",
                0xFFF59E0B,
                0xFFFEF08A,
                0xFFFBBF24,
                new int[]{0xFFFBBF24, 0xFFFEF08A, 0xFF38BDF8, 0xFFF472B6, 0xFFA78BFA},
                1,
                true
            );
        }
        if ("valentine".equals(themeId)) {
            return new ThemeSpec(
                "valentine",
                0xFFEC4899,
                0xFFF43F5E,
                0xFFF9A8D4,
                new int[]{0xFFEC4899, 0xFFF43F5E, 0xFFF9A8D4, 0xFFE879F9},
                2,
                false
            );
        }
        if ("summer".equals(themeId)) {
            return new ThemeSpec(
                "summer",
                0xFF06B6D4,
                0xFFF59E0B,
                0xFF22D3EE,
                new int[]{0xFF06B6D4, 0xFFFBBF24, 0xFF34D399, 0xFFF472B6},
                3,
                false
            );
        }
        if ("halloween".equals(themeId)) {
            return new ThemeSpec(
                "halloween",
                0xFFF97316,
                0xFF9333EA,
                0xFFFB923C,
                new int[]{0xFFF97316, 0xFFA855F7, 0xFF84CC16, 0xFFFACC15},
                4,
                false
            );
        }
        if ("fiestas".equals(themeId)) {
            return new ThemeSpec(
                "fiestas",
                0xFF10B981,
                0xFFEF4444,
                0xFFF59E0B,
                new int[]{0xFF10B981, 0xFFFFFFFF, 0xFFEF4444, 0xFFFBBF24, 0xFF3B82F6},
                5,
                true
            );
        }
        return new ThemeSpec(
            "christmas",
            0xFFDC2626,
            0xFF16A34A,
            0xFFFBBF24,
            new int[]{0xFFEF4444, 0xFF22C55E, 0xFFFBBF24, 0xFF38BDF8, 0xFFFFFFFF},
            0,
            true
        );
    }

    /**
     * Builds a spec from the panel's primary/secondary/accent colors, falling back to defaults.
     * Used for navigation tabs and indicators when button accents are disabled.
     */
    public static ThemeSpec resolveTraditionalSpec(Context context) {
        // Defaults used when the cache is missing or unparsable, or when a color key is absent or
        // does not start with #.
        int primary = 0xFF3B82F6;
        int secondary = 0xFF6366F1;
        int accent = 0xFF38BDF8;
        try {
            SharedPreferences sp = context.getSharedPreferences(PANEL_PREFS, Context.MODE_PRIVATE);
            String raw = sp.getString("config_json", null);
            if (raw != null && !raw.isEmpty()) {
                JSONObject root = new JSONObject(raw);
                String p = root.optString("primary_color", "");
                String s = root.optString("secondary_color", "");
                String a = root.optString("accent_color", "");
                // Only values starting with # are parsed. parseColor throws on malformed hex, and
                // the catch then keeps the default for that color and for every color after it in
                // this sequence.
                if (p != null && p.startsWith("#")) {
                    primary = Color.parseColor(p);
                }
                if (s != null && s.startsWith("#")) {
                    secondary = Color.parseColor(s);
                }
                if (a != null && a.startsWith("#")) {
                    accent = Color.parseColor(a);
                }
            }
        } catch (Throwable ignored) {
        }
        // particleType -1 matches none of the special cases, so emblems draw as filled dots and
        // highlight lines use the accent color.
        return new ThemeSpec(
            "traditional",
            primary,
            secondary,
            accent,
            new int[]{primary, accent, secondary},
            -1,
            false
        );
    }

    /**
     * Per-activity state: owns the overlay view, throttles rescans of the content tree and keeps
     * the periodic poll running while resumed. Its listeners and runnables all run on the main
     * thread.
     */
    private static final class ActivityController {
        private final Activity activity;
        private boolean attached = false;
        private SeasonalOverlayView overlayView;
        /**
         * elapsedRealtime of the last scan, compared by the layout and scroll listeners;
         * refreshTheme resets it to 0 so the next layout scans at once.
         */
        private long lastScanMs = 0L;
        /**
         * True while the layout listener has a trailing scan queued, so a burst of layouts queues
         * at most one.
         */
        private boolean deferredScanPending = false;
        /**
         * Trailing scan that catches changes skipped by the layout throttle; refreshTheme and tab
         * touches also post it directly.
         */
        private final Runnable deferredScanRunnable = new Runnable() {
            @Override
            public void run() {
                deferredScanPending = false;
                // Posted runnables can outlive a finishing activity, so scans stop once it is
                // finishing.
                if (activity.isFinishing()) {
                    return;
                }
                lastScanMs = SystemClock.elapsedRealtime();
                applyViewDecorations();
            }
        };

        /**
         * Re-polls every 5000 ms while resumed: each run reposts itself, and pause and destroy
         * remove it. The 4500 ms throttle lets each of these polls through.
         */
        private final Runnable periodicPollRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                SeasonalTheme360.pollPanelConfigAsync(activity.getApplicationContext(), false);
                sMainHandler.postDelayed(this, 5000L);
            }
        };

        ActivityController(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs once per controller. Without a ViewGroup decor view nothing is installed and
         * attached stays false.
         */
        void attach() {
            if (attached) {
                return;
            }
            final View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (!(decor instanceof ViewGroup)) {
                return;
            }
            attached = true;
            // The overlay install and first refresh are posted to the decor view so they run on
            // the main thread, outside the map lock held by attachToActivity.
            decor.post(new Runnable() {
                @Override
                public void run() {
                    ensureOverlayInstalled((ViewGroup) decor);
                    refreshTheme();
                }
            });
            // Throttled scan on every global layout. Example: scan at 1000 ms; a layout at 1100 ms
            // (100 < 320) queues one scan for 1440 ms; a layout at 1200 ms sees the pending flag
            // and does nothing; the queued scan runs at 1440 ms and resets the clock.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastScanMs < 320L) {
                        if (!deferredScanPending) {
                            deferredScanPending = true;
                            sMainHandler.postDelayed(deferredScanRunnable, 340L);
                        }
                        return;
                    }
                    lastScanMs = now;
                    applyViewDecorations();
                }
            });
            // Scroll scans run at most once per 220 ms and queue no trailing scan.
            decor.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastScanMs < 220L) {
                        return;
                    }
                    lastScanMs = now;
                    applyViewDecorations();
                }
            });
            // Both old and new focus and their parents are redrawn because the drawables read
            // focus state inside draw; the rescan is not throttled, so tab tints and avatar label
            // colors follow focus at once.
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    if (oldFocus != null) {
                        oldFocus.invalidate();
                        if (oldFocus.getParent() instanceof View) {
                            ((View) oldFocus.getParent()).invalidate();
                        }
                    }
                    if (newFocus != null) {
                        newFocus.invalidate();
                        if (newFocus.getParent() instanceof View) {
                            ((View) newFocus.getParent()).invalidate();
                        }
                    }
                    applyViewDecorations();
                }
            });
        }

        /**
         * Reuses an overlay already in this decor view, found by its fixed id, so the same window
         * never gets two; a new overlay fills the decor and cannot take clicks or focus.
         */
        private void ensureOverlayInstalled(ViewGroup decor) {
            View existing = decor.findViewById(OVERLAY_VIEW_ID);
            if (existing instanceof SeasonalOverlayView) {
                overlayView = (SeasonalOverlayView) existing;
                return;
            }
            overlayView = new SeasonalOverlayView(activity);
            overlayView.setId(OVERLAY_VIEW_ID);
            overlayView.setClickable(false);
            overlayView.setFocusable(false);
            overlayView.setFocusableInTouchMode(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Added as the last child, so it draws above the rest of the decor view's children.
            decor.addView(overlayView, lp);
        }

        /**
         * Re-reads the config, pushes it to the overlay, forces an immediate scan and queues
         * another 450 ms later for views laid out after this call.
         */
        void refreshTheme() {
            ThemeConfig config = SeasonalTheme360.resolveConfig(activity);
            if (overlayView != null) {
                overlayView.updateConfig(config);
            }
            lastScanMs = 0L;
            applyViewDecorations();
            sMainHandler.postDelayed(deferredScanRunnable, 450L);
        }

        /**
         * refreshTheme runs before unpausing so the animation restarts with the latest config;
         * removeCallbacks before posting keeps a single poll chain, whose first run is 2000 ms
         * later.
         */
        void onResume() {
            refreshTheme();
            if (overlayView != null) {
                overlayView.setPaused(false);
            }
            sMainHandler.removeCallbacks(periodicPollRunnable);
            sMainHandler.postDelayed(periodicPollRunnable, 2000L);
        }

        /**
         * The pending flag is cleared together with removing the runnable; otherwise the layout
         * listener would never queue another trailing scan.
         */
        void onPause() {
            if (overlayView != null) {
                overlayView.setPaused(true);
            }
            sMainHandler.removeCallbacks(periodicPollRunnable);
            sMainHandler.removeCallbacks(deferredScanRunnable);
            deferredScanPending = false;
        }

        /**
         * Same teardown as pause; the overlay stays in the view tree and the controller is already
         * out of the map.
         */
        void onDestroy() {
            if (overlayView != null) {
                overlayView.setPaused(true);
            }
            sMainHandler.removeCallbacks(periodicPollRunnable);
            sMainHandler.removeCallbacks(deferredScanRunnable);
            deferredScanPending = false;
        }

        /**
         * One full scan: resolves the config and both specs, moves the garland under the nav bar
         * and walks the content tree. With button accents off, tabs and indicators use the panel's
         * traditional colors instead of the seasonal ones.
         */
        private void applyViewDecorations() {
            final View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return;
            }
            final ThemeConfig config = SeasonalTheme360.resolveConfig(activity);
            final ThemeSpec spec = SeasonalTheme360.getThemeSpec(config.theme);
            final ThemeSpec traditionalSpec = SeasonalTheme360.resolveTraditionalSpec(activity);
            if (overlayView != null) {
                // Runs even when the theme is disabled, so the garland is already in place when it
                // is turned on.
                int navBar = findNavBarBottom((ViewGroup) content);
                overlayView.setNavBarBottomPx(navBar);
            }
            // Both flags require the theme to be enabled; a false flag makes each decorate method
            // remove its decoration.
            final boolean decorateButtons = config.enabled && config.buttonAccents;
            final boolean decorateSections = config.enabled && config.sectionAccents;
            final ThemeSpec navSpec = decorateButtons ? spec : traditionalSpec;
            traverseAndDecorate((ViewGroup) content, spec, navSpec, decorateButtons, decorateSections);
        }

        /**
         * Finds the y position in window pixels just under the top bar, for the garland. tvNavBar
         * is tried first, then the profiles logos plus 6 dp; each must be visible, laid out and
         * end between 0 and 160 dp. Example at density 2: a bar at y=0 with height 112 gives 112,
         * under the 320 px limit.
         */
        private int findNavBarBottom(ViewGroup root) {
            int navId = getId("tvNavBar");
            // getIdentifier returns 0 when the app has no such id name, so that lookup is skipped.
            if (navId != 0) {
                View nav = root.findViewById(navId);
                if (nav != null && nav.getVisibility() == View.VISIBLE && nav.getHeight() > 0) {
                    int[] loc = new int[2];
                    nav.getLocationInWindow(loc);
                    int bottom = loc[1] + nav.getHeight();
                    if (bottom > 0 && bottom < dp(160)) {
                        return bottom;
                    }
                }
            }
            String[] fallbackIds = new String[]{"ivProfilesLogo", "tvProfilesLogo"};
            for (int i = 0; i < fallbackIds.length; i++) {
                int fid = getId(fallbackIds[i]);
                if (fid == 0) {
                    continue;
                }
                View logo = root.findViewById(fid);
                if (logo != null && logo.getVisibility() == View.VISIBLE && logo.getHeight() > 0) {
                    int[] loc = new int[2];
                    logo.getLocationInWindow(loc);
                    int bottom = loc[1] + logo.getHeight() + dp(6);
                    if (bottom > 0 && bottom < dp(160)) {
                        return bottom;
                    }
                }
            }
            // Same 58 dp default the overlay starts with.
            return dp(58);
        }

        /**
         * Depth-first walk over every descendant except the overlay. A view gets at most one of
         * the tab or button decorations, an indicator tint on its own, and at most one section
         * decoration, tested in the order profiles title, avatar container, Top 10 number, section
         * header, card or row.
         */
        private void traverseAndDecorate(
            ViewGroup root,
            ThemeSpec spec,
            ThemeSpec navSpec,
            boolean decorateButtons,
            boolean decorateSections
        ) {
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = root.getChildAt(i);
                if (child == null || child == overlayView) {
                    continue;
                }
                String resName = getResEntryName(child);
                if (isMainNavTabView(resName)) {
                    decorateMainNavTab(child, navSpec, resName);
                } else if (isCandidateButton(child, resName)) {
                    decorateButton(child, spec, decorateButtons);
                }
                if (isIndicatorView(resName)) {
                    decorateNavIndicator(child, navSpec);
                }
                if (isProfilesTitleView(child, resName)) {
                    decorateProfilesTitle(child, spec, decorateSections);
                } else if (isProfileAvatarContainer(child, resName)) {
                    decorateProfileAvatarCard(child, spec, decorateSections);
                } else if (isTop10NumberView(child, resName)) {
                    decorateTop10Number((TextView) child, spec, decorateSections);
                } else if (isSectionHeaderView(child, resName)) {
                    decorateSectionHeader(child, spec, decorateSections);
                } else if (isSeasonalCardOrLiveRow(child, resName)) {
                    decorateSectionCardOrRow(child, spec, decorateSections, resName);
                }
                // Decorated views are still descended into, so nested buttons and cards inside
                // rows are found too.
                if (child instanceof ViewGroup) {
                    traverseAndDecorate((ViewGroup) child, spec, navSpec, decorateButtons, decorateSections);
                }
            }
        }

        /**
         * Returns the id's resource entry name, or an empty string for views without an id or
         * whose id has 0 as its top byte, as ids from View.generateViewId do; those have no
         * resource entry.
         */
        private String getResEntryName(View v) {
            int id = v.getId();
            if (id == View.NO_ID || (id >>> 24) == 0) {
                return "";
            }
            try {
                return v.getResources().getResourceEntryName(id);
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Fixed list of tab ids; names starting with tvTab are treated as TV tabs, the rest as
         * phone tabs.
         */
        private boolean isMainNavTabView(String resName) {
            if (resName == null || resName.isEmpty()) {
                return false;
            }
            return "tabHome".equals(resName)
                || "tabLiveTV".equals(resName)
                || "tabMovies".equals(resName)
                || "tabSeries".equals(resName)
                || "tabAccount".equals(resName)
                || "tvTabHome".equals(resName)
                || "tvTabLive".equals(resName)
                || "tvTabMovies".equals(resName)
                || "tvTabSeries".equals(resName)
                || "tvTabAccount".equals(resName)
                || "tvTabSearch".equals(resName)
                || "tvTabSync".equals(resName);
        }

        /**
         * Decides whether a tab is active, tints its icon and label, installs a one-time touch
         * hook, and adds or updates its MainNavTabDrawable. TV tabs are active when a direct child
         * with a tvIndicator id is visible; phone tabs when their first TextView's color is not
         * grayish.
         */
        private void decorateMainNavTab(View v, final ThemeSpec spec, String resName) {
            final boolean isTvTab = resName.startsWith("tvTab");
            boolean active = false;
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                if (isTvTab) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View ch = vg.getChildAt(i);
                        String cn = getResEntryName(ch);
                        // Only direct children are checked, so an indicator nested deeper does not
                        // count.
                        if (cn != null && cn.startsWith("tvIndicator") && ch.getVisibility() == View.VISIBLE) {
                            active = true;
                            break;
                        }
                    }
                } else {
                    // Only the first TextView decides: a non-gray label means the tab is active
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View ch = vg.getChildAt(i);
                        if (ch instanceof TextView) {
                            int tc = ((TextView) ch).getCurrentTextColor();
                            int r = Color.red(tc);
                            int g = Color.green(tc);
                            int b = Color.blue(tc);
                            // Grayish means red, green and blue lie close together with red under
                            // 185. Example: rgb(120,128,140) gives differences 8 and 12 with red
                            // 120, so it is gray and the tab is inactive; rgb(255,200,50) differs
                            // by 55, so the tab is active.
                            boolean isGray = (Math.abs(r - g) < 14) && (Math.abs(g - b) < 18) && r < 185;
                            if (!isGray) {
                                active = true;
                            }
                            break;
                        }
                    }
                }
                
                // Focus, selection and press all count as focused, here and in every drawable's
                // draw method.
                boolean isFocused = v.isFocused() || v.isSelected() || v.isPressed();
                
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View ch = vg.getChildAt(i);
                    if (!isTvTab && ch instanceof ImageView) {
                        if (active || isFocused) {
                            ((ImageView) ch).setColorFilter(spec.accentColor, PorterDuff.Mode.SRC_IN);
                        }
                    } else if (!isTvTab && ch instanceof TextView) {
                        if (active) {
                            ((TextView) ch).setTextColor(spec.accentColor);
                        }
                    } else if (isTvTab && ch instanceof TextView) {
                        // TV tab labels turn white while focused and take the accent color when
                        // only active.
                        if (active || isFocused) {
                            ((TextView) ch).setTextColor(isFocused ? 0xFFFFFFFF : spec.accentColor);
                        }
                    }
                }
            }

            // The tag stops later scans from installing another listener. setOnTouchListener
            // replaces any listener already on the view, and returning false lets normal touch
            // handling continue.
            if (v.getTag(TAG_MAIN_TAB_TOUCH_HOOK) == null) {
                v.setTag(TAG_MAIN_TAB_TOUCH_HOOK, Boolean.TRUE);
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || 
                            action == MotionEvent.ACTION_CANCEL) {
                            view.invalidate();
                            // Two rescans, 35 and 130 ms after the touch, pick up tab state that
                            // changes shortly after it; they bypass the layout throttle and the
                            // pending flag.
                            sMainHandler.postDelayed(deferredScanRunnable, 35L);
                            sMainHandler.postDelayed(deferredScanRunnable, 130L);
                        }
                        return false;
                    }
                });
            }

            // An existing drawable gets the new spec and active state and is resized to the view's
            // current size.
            Object tag = v.getTag(TAG_MAIN_TAB_DECORATED);
            if (tag instanceof MainNavTabDrawable) {
                MainNavTabDrawable drawable = (MainNavTabDrawable) tag;
                drawable.updateState(spec, isTvTab, active);
                drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }

            final MainNavTabDrawable drawable = new MainNavTabDrawable(v, spec, isTvTab, active);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            // If adding to the overlay throws, the tag is never set, so the next scan tries again;
            // the layout listener keeps the drawable matched to the view's size.
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_MAIN_TAB_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view,
                        int newLeft,
                        int newTop,
                        int newRight,
                        int newBottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom
                    ) {
                        drawable.setBounds(0, 0, newRight - newLeft, newBottom - newTop);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        private boolean isIndicatorView(String resName) {
            return resName != null && resName.startsWith("tvIndicator");
        }

        /**
         * Only indicators with a plain color background are recolored; other backgrounds are left
         * as they are.
         */
        private void decorateNavIndicator(View indicator, ThemeSpec spec) {
            if (spec == null) {
                return;
            }
            if (indicator.getBackground() instanceof ColorDrawable) {
                indicator.setBackgroundColor(spec.accentColor);
            }
        }

        /**
         * Matched by id, or for any TextView whose text contains a fixed title phrase, so a title
         * without that id is also found.
         */
        private boolean isProfilesTitleView(View v, String resName) {
            if (!(v instanceof TextView)) {
                return false;
            }
            if ("tvProfilesTitle".equals(resName)) {
                return true;
            }
            CharSequence text = ((TextView) v).getText();
            return text != null && text.toString().contains("Quién está viendo");
        }

        /**
         * Adds, updates or removes the underline drawable under the shared section tag; the
         * disabled branch removes whatever Drawable that tag holds.
         */
        private void decorateProfilesTitle(View v, final ThemeSpec spec, boolean enabled) {
            Object tag = v.getTag(TAG_SECTION_DECORATED);
            if (!enabled) {
                if (tag instanceof Drawable) {
                    try {
                        v.getOverlay().remove((Drawable) tag);
                    } catch (Throwable ignored) {
                    }
                    v.setTag(TAG_SECTION_DECORATED, null);
                }
                return;
            }
            if (tag instanceof ProfilesTitleSeasonalDrawable) {
                ((ProfilesTitleSeasonalDrawable) tag).updateSpec(spec);
                ((ProfilesTitleSeasonalDrawable) tag).setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }
            final ProfilesTitleSeasonalDrawable drawable = new ProfilesTitleSeasonalDrawable(v, spec);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_SECTION_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view, int nl, int nt, int nr, int nb, int ol, int ot, int or, int ob
                    ) {
                        drawable.setBounds(0, 0, nr - nl, nb - nt);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        /**
         * A FrameLayout whose direct children include ivProfileAvatar or tvProfileAvatar.
         */
        private boolean isProfileAvatarContainer(View v, String resName) {
            if (!(v instanceof FrameLayout)) {
                return false;
            }
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                String cn = getResEntryName(vg.getChildAt(i));
                if ("ivProfileAvatar".equals(cn) || "tvProfileAvatar".equals(cn)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tints the name and label siblings from the parent's focus, then adds or updates the
         * avatar frame drawable.
         */
        private void decorateProfileAvatarCard(View v, final ThemeSpec spec, boolean enabled) {
            Object tag = v.getTag(TAG_PROFILE_CARD_DECORATED);
            if (!enabled) {
                if (tag instanceof Drawable) {
                    try {
                        v.getOverlay().remove((Drawable) tag);
                    } catch (Throwable ignored) {
                    }
                    v.setTag(TAG_PROFILE_CARD_DECORATED, null);
                }
                return;
            }

            // Tint the name/label siblings according to the parent's focus state
            ViewParent parentView = v.getParent();
            // Sibling colors are set on every scan, so they track the parent's focus each time the
            // focus listener rescans.
            if (parentView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) parentView;
                boolean isFocused = parent.isFocused() || parent.isSelected() || parent.isPressed();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    String resName = getResEntryName(child);
                    // Focused cards get accent-colored names and labels; otherwise a fixed light
                    // color is set.
                    if (child instanceof TextView && ("tvProfileName".equals(resName) || "tvProfileLabel".equals(resName))) {
                        ((TextView) child).setTextColor(isFocused ? spec.accentColor : 0xFFE2E8F0);
                    }
                }
            }

            if (tag instanceof ProfileAvatarSeasonalDrawable) {
                ((ProfileAvatarSeasonalDrawable) tag).updateSpec(spec);
                ((ProfileAvatarSeasonalDrawable) tag).setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }
            final ProfileAvatarSeasonalDrawable drawable = new ProfileAvatarSeasonalDrawable(v, spec);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_PROFILE_CARD_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view, int nl, int nt, int nr, int nb, int ol, int ot, int or, int ob
                    ) {
                        drawable.setBounds(0, 0, nr - nl, nb - nt);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        private boolean isTop10NumberView(View v, String resName) {
            return v instanceof TextView && "tvTop10Number".equals(resName);
        }

        /**
         * On disable, color, shader and shadow are reset only when a saved color exists, which
         * means this method decorated the view earlier.
         */
        private void decorateTop10Number(TextView tv, ThemeSpec spec, boolean enabled) {
            if (!enabled) {
                Object orig = tv.getTag(TAG_TOP10_ORIG_COLOR);
                if (orig instanceof Integer) {
                    tv.getPaint().setShader(null);
                    tv.setTextColor((Integer) orig);
                    tv.setShadowLayer(0f, 0f, 0f, 0);
                    tv.setTag(TAG_TOP10_ORIG_COLOR, null);
                    tv.invalidate();
                }
                return;
            }
            // The color is saved only once, so repeated scans keep the value from before any
            // decoration.
            if (tv.getTag(TAG_TOP10_ORIG_COLOR) == null) {
                tv.setTag(TAG_TOP10_ORIG_COLOR, tv.getCurrentTextColor());
            }
            // Before layout the height is 0, so the gradient spans 86 dp; the next scan after
            // layout rebuilds it with the real height.
            int height = tv.getHeight();
            if (height <= 0) {
                height = dp(86);
            }
            // Vertical gradient from white to the accent at 52% to the primary at the bottom;
            // CLAMP extends the end colors past the span.
            Shader shader = new LinearGradient(
                0f,
                0f,
                0f,
                height,
                new int[]{0xFFFFFFFF, spec.accentColor, spec.primaryColor},
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP
            );
            tv.getPaint().setShader(shader);
            // Shadow of 8 dp blur, offset 2 dp down, in the primary color at alpha 150.
            tv.setShadowLayer(dpF(8f), 0f, dpF(2f), withAlpha(spec.primaryColor, 150));
            tv.invalidate();
        }

        /**
         * Only TextViews with one of these header ids qualify.
         */
        private boolean isSectionHeaderView(View v, String resName) {
            if (!(v instanceof TextView)) {
                return false;
            }
            return "tvSectionTitle".equals(resName)
                || "tvRowTitle".equals(resName)
                || "tvSeriesRowCategory".equals(resName)
                || "tvRowCategory".equals(resName)
                || "tvCategoryRowName".equals(resName)
                || "tvLiveCategoryTitle".equals(resName);
        }

        private void decorateSectionHeader(View v, final ThemeSpec spec, boolean enabled) {
            Object tag = v.getTag(TAG_SECTION_DECORATED);
            if (!enabled) {
                if (tag instanceof Drawable) {
                    try {
                        v.getOverlay().remove((Drawable) tag);
                    } catch (Throwable ignored) {
                    }
                    v.setTag(TAG_SECTION_DECORATED, null);
                }
                return;
            }
            if (tag instanceof SectionHeaderSeasonalDrawable) {
                ((SectionHeaderSeasonalDrawable) tag).updateSpec(spec);
                ((SectionHeaderSeasonalDrawable) tag).setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }
            final SectionHeaderSeasonalDrawable drawable = new SectionHeaderSeasonalDrawable(v, spec);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_SECTION_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view, int nl, int nt, int nr, int nb, int ol, int ot, int or, int ob
                    ) {
                        drawable.setBounds(0, 0, nr - nl, nb - nt);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        /**
         * True for a fixed set of hero, Top 10 and card ids, or for any direct child of one of the
         * listed lists.
         */
        private boolean isSeasonalCardOrLiveRow(View v, String resName) {
            if ("ivTop10Backdrop".equals(resName)
                || "tvCardImage".equals(resName)
                || "tvHeroContainer".equals(resName)
                || "tvSeriesHeroContainer".equals(resName)
                || "ivHero".equals(resName)
                || "ivSeriesHero".equals(resName)) {
                return true;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                String parentRes = getResEntryName((View) parent);
                return "rvCategories".equals(parentRes)
                    || "tvLiveCategories".equals(parentRes)
                    || "rvChannels".equals(parentRes)
                    || "tvLiveChannels".equals(parentRes)
                    || "rvTop10".equals(parentRes);
            }
            return false;
        }

        private void decorateSectionCardOrRow(View v, final ThemeSpec spec, boolean enabled, String resName) {
            Object tag = v.getTag(TAG_SECTION_DECORATED);
            if (!enabled) {
                if (tag instanceof Drawable) {
                    try {
                        v.getOverlay().remove((Drawable) tag);
                    } catch (Throwable ignored) {
                    }
                    v.setTag(TAG_SECTION_DECORATED, null);
                }
                return;
            }
            // Top 10 and hero views, including any child of rvTop10, get the full outline; other
            // cards get it only while focused.
            boolean isTop10OrHero = "ivTop10Backdrop".equals(resName)
                || "tvHeroContainer".equals(resName)
                || "tvSeriesHeroContainer".equals(resName)
                || "ivHero".equals(resName)
                || "ivSeriesHero".equals(resName);
            if (!isTop10OrHero) {
                ViewParent parent = v.getParent();
                if (parent instanceof View && "rvTop10".equals(getResEntryName((View) parent))) {
                    isTop10OrHero = true;
                }
            }
            if (tag instanceof CardSeasonalDrawable) {
                ((CardSeasonalDrawable) tag).updateSpec(spec, isTop10OrHero);
                ((CardSeasonalDrawable) tag).setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }
            final CardSeasonalDrawable drawable = new CardSeasonalDrawable(v, spec, isTop10OrHero);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_SECTION_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view, int nl, int nt, int nr, int nb, int ol, int ot, int or, int ob
                    ) {
                        drawable.setBounds(0, 0, nr - nl, nb - nt);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        /**
         * tvNavBar is excluded first because it would otherwise match the tvNav prefix. Any Button
         * or ImageButton qualifies whatever its id.
         */
        private boolean isCandidateButton(View v, String resName) {
            if ("tvNavBar".equals(resName) || "bottomNav".equals(resName)) {
                return false;
            }
            if (v instanceof Button || v instanceof ImageButton) {
                return true;
            }
            return resName != null && !resName.isEmpty()
                && (resName.startsWith("btn")
                || resName.startsWith("tvBtn")
                || resName.startsWith("tvSeriesBtn")
                || resName.startsWith("tvVodBtn")
                || resName.startsWith("tvLiveBtn")
                || resName.startsWith("tvNav")
                || resName.startsWith("nav")
                || "tvPinOk".equals(resName)
                || "tvPinCancel".equals(resName)
                || "btnPinOkM".equals(resName)
                || "btnPinCancelM".equals(resName)
                || "tvLiveSearchBox".equals(resName));
        }

        /**
         * Same add, update or remove pattern as the section decorations, keyed on
         * TAG_BUTTON_DECORATED; the disabled branch removes only a ButtonSeasonalDrawable.
         */
        private void decorateButton(View v, final ThemeSpec spec, boolean enabled) {
            Object tag = v.getTag(TAG_BUTTON_DECORATED);
            if (!enabled) {
                if (tag instanceof ButtonSeasonalDrawable) {
                    try {
                        v.getOverlay().remove((ButtonSeasonalDrawable) tag);
                    } catch (Throwable ignored) {
                    }
                    v.setTag(TAG_BUTTON_DECORATED, null);
                }
                return;
            }
            if (tag instanceof ButtonSeasonalDrawable) {
                ((ButtonSeasonalDrawable) tag).updateSpec(spec);
                ((ButtonSeasonalDrawable) tag).setBounds(0, 0, v.getWidth(), v.getHeight());
                v.invalidate();
                return;
            }
            final ButtonSeasonalDrawable drawable = new ButtonSeasonalDrawable(v, spec);
            drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
            try {
                v.getOverlay().add(drawable);
                v.setTag(TAG_BUTTON_DECORATED, drawable);
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                        View view, int nl, int nt, int nr, int nb, int ol, int ot, int or, int ob
                    ) {
                        drawable.setBounds(0, 0, nr - nl, nb - nt);
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        /**
         * Runtime id lookup by name in the activity's package; 0 means the id is not defined.
         */
        private int getId(String name) {
            return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        }

        /**
         * Converts dp to pixels and truncates. Example: dp(58) at density 2.75 is 159.5, giving
         * 159.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()
            );
        }

        private float dpF(float value) {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()
            );
        }
    }

    /**
     * Full-window overlay drawing a top glow, an optional garland and particles. frameRunnable
     * advances particles and redraws about every 33 ms while the view is enabled, unpaused and
     * attached; it stops itself otherwise, and updateConfig or setPaused(false) start it again.
     */
    private static final class SeasonalOverlayView extends View {
        private ThemeConfig config;
        private ThemeSpec spec;
        private boolean paused = false;
        private int navBarBottomPx = 0;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path wirePath = new Path();
        private final Path shapePath = new Path();
        /**
         * Fixed seed, so particle layouts and respawn positions repeat the same way on every run.
         */
        private final Random random = new Random(20261225);
        private final List<Particle> particles = new ArrayList<Particle>();
        private int lastWidth = 0;
        private int lastHeight = 0;
        /**
         * Base for the animation clocks used by the sway, the twinkle and the garland.
         */
        private long startTimeMs = SystemClock.uptimeMillis();

        /**
         * Position, velocity and radius are in pixels, with velocity applied once per frame;
         * colorIndex picks from bulbColors modulo its length.
         */
        private static final class Particle {
            float x;
            float y;
            float vx;
            float vy;
            float radius;
            float phase;
            int alpha;
            int colorIndex;
        }

        private final Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop; updateConfig and setPaused start it
                // again.
                if (paused || config == null || !config.enabled || !isAttachedToWindow()) {
                    return;
                }
                stepParticles();
                invalidate();
                postDelayed(this, 33L);
            }
        };

        /**
         * Starts with the 58 dp default nav bottom; the view has no size yet, so the particles are
         * built in onSizeChanged.
         */
        SeasonalOverlayView(Context context) {
            super(context);
            setWillNotDraw(false);
            navBarBottomPx = (int) dp(58f);
            updateConfig(SeasonalTheme360.resolveConfig(context));
        }

        /**
         * Ignores non-positive values and changes of 2 px or less, so small jitter between scans
         * triggers no redraw. Example: 112 to 113 is ignored, 112 to 120 is applied.
         */
        void setNavBarBottomPx(int bottom) {
            if (bottom > 0 && Math.abs(bottom - navBarBottomPx) > 2) {
                navBarBottomPx = bottom;
                invalidate();
            }
        }

        /**
         * Rebuilds particles for the new intensity and restarts the frame loop. A disabled config
         * hides the view, while an enabled one that is paused keeps its visibility without
         * animating.
         */
        void updateConfig(ThemeConfig cfg) {
            config = cfg;
            spec = SeasonalTheme360.getThemeSpec(cfg.theme);
            rebuildParticles(getWidth(), getHeight());
            // Removing first keeps at most one frame loop pending.
            removeCallbacks(frameRunnable);
            if (cfg.enabled && !paused) {
                setVisibility(View.VISIBLE);
                post(frameRunnable);
            } else if (!cfg.enabled) {
                setVisibility(View.GONE);
            }
            invalidate();
        }

        /**
         * Pausing removes the pending frame; resuming posts one only when the config is enabled.
         */
        void setPaused(boolean value) {
            paused = value;
            removeCallbacks(frameRunnable);
            if (!value && config != null && config.enabled) {
                post(frameRunnable);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            lastWidth = w;
            lastHeight = h;
            rebuildParticles(w, h);
        }

        /**
         * Zero when disabled or particles are off; subtle gives 10, festive 24, any other
         * intensity 16.
         */
        private int desiredParticleCount() {
            if (config == null || !config.enabled || !config.particles) {
                return 0;
            }
            if ("subtle".equals(config.intensity)) {
                return 10;
            }
            if ("festive".equals(config.intensity)) {
                return 24;
            }
            return 16;
        }

        /**
         * New particles start in the top 65% of the height, with radius 2 to 4.2 dp, fall speed
         * 0.32 to 0.87 dp per frame, drift of plus or minus 0.22 dp, phase in [0, 6.28) and alpha
         * 38 to 93.
         */
        private void rebuildParticles(int w, int h) {
            particles.clear();
            if (w <= 0 || h <= 0) {
                return;
            }
            int desired = desiredParticleCount();
            float d = getResources().getDisplayMetrics().density;
            for (int i = 0; i < desired; i++) {
                Particle p = new Particle();
                p.x = random.nextFloat() * w;
                p.y = random.nextFloat() * (h * 0.65f);
                p.radius = 2.0f + random.nextFloat() * 2.2f;
                p.radius *= d;
                p.vy = 0.32f + random.nextFloat() * 0.55f;
                p.vy *= d;
                p.vx = -0.22f + random.nextFloat() * 0.44f;
                p.vx *= d;
                p.phase = random.nextFloat() * 6.28f;
                p.alpha = 38 + random.nextInt(56);
                p.colorIndex = i;
                particles.add(p);
            }
        }

        private void stepParticles() {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            // The list is empty when updateConfig ran before the view had a size; it is built on
            // the first frame once a size exists.
            if (particles.isEmpty() && desiredParticleCount() > 0) {
                rebuildParticles(w, h);
            }
            // 0.0018 per millisecond gives about 1.8 radians of sway phase per second.
            float t = (SystemClock.uptimeMillis() - startTimeMs) * 0.0018f;
            // Particles recycle at 72% of the height, while drawParticles fades them out between
            // 32% and 68%, so they disappear before jumping.
            float resetY = h * 0.72f;
            for (int i = 0; i < particles.size(); i++) {
                Particle p = particles.get(i);
                // Particle type 2 rises at 65% of its speed and reappears at resetY after leaving
                // the top; all others fall and reappear just above the top.
                if (spec != null && spec.particleType == 2) {
                    p.y -= p.vy * 0.65f;
                    p.x += (float) Math.sin(p.phase + t) * 0.35f;
                    if (p.y < -p.radius * 2f) {
                        p.y = resetY;
                        p.x = random.nextFloat() * w;
                    }
                } else {
                    p.y += p.vy;
                    p.x += p.vx + (float) Math.sin(p.phase + t) * 0.3f;
                    if (p.y > resetY) {
                        p.y = -p.radius * 2f;
                        p.x = random.nextFloat() * w;
                    }
                }
                // Horizontal wrap: leaving 20 px past one edge moves the particle 10 px past the
                // other.
                if (p.x < -20f) {
                    p.x = w + 10f;
                }
                if (p.x > w + 20f) {
                    p.x = -10f;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A disabled config draws nothing, even while the view is still visible.
            if (config == null || !config.enabled || spec == null) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return;
            }
            // Clock in seconds for the twinkle effects.
            float t = (SystemClock.uptimeMillis() - startTimeMs) * 0.001f;
            drawTopAmbientGlow(canvas, w);
            // The garland needs both the config flag and a theme that supports it.
            if (config.garland && spec.supportsGarland) {
                drawSubtleGarlandBelowNavBar(canvas, w, t);
            }
            if (config.particles) {
                drawParticles(canvas, h, t);
            }
        }

        /**
         * An 18 dp band at the top: the primary at alpha 36, fading through the accent at alpha 14
         * to transparent.
         */
        private void drawTopAmbientGlow(Canvas canvas, int w) {
            float h = dp(18f);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(
                0f,
                0f,
                0f,
                h,
                new int[]{withAlpha(spec.primaryColor, 36), withAlpha(spec.accentColor, 14), 0x00000000},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP
            ));
            canvas.drawRect(0f, 0f, w, h, paint);
            // The shader is cleared because this paint is shared with the garland and particle
            // drawing.
            paint.setShader(null);
        }

        /**
         * One bulb per 58 dp of width, at least 6. Example: width 1080 px at density 2 gives 58 dp
         * = 116 px, 1080/116 = 9 bulbs, step 120 px. The wire's y is navBarBottomPx clamped to 44
         * to 108 dp.
         */
        private void drawSubtleGarlandBelowNavBar(Canvas canvas, int w, float t) {
            float d = getResources().getDisplayMetrics().density;
            int bulbs = Math.max(6, w / Math.max(1, (int) (58f * d)));
            float step = w / (float) bulbs;
            float y = Math.max(44f * d, Math.min(navBarBottomPx, 108f * d));
            float sag = 4.2f * d;

            wirePath.reset();
            wirePath.moveTo(0f, y);
            // Each segment is a quadratic curve dipping by sag at its middle, giving a scalloped
            // wire across the full width.
            for (int i = 0; i < bulbs; i++) {
                float cx = i * step + step * 0.5f;
                float ex = (i + 1) * step;
                wirePath.quadTo(cx, y + sag, ex, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f * d);
            paint.setColor(0x5594A3B8);
            canvas.drawPath(wirePath, paint);

            paint.setStyle(Paint.Style.FILL);
            int[] colors = spec.bulbColors;
            // The loop runs bulbs+1 times but skips centers too close to the right edge: with step
            // 120 and width 1080, i=9 gives x=1140, past 1080 minus 8 dp, so it is skipped.
            for (int i = 0; i <= bulbs; i++) {
                float x = i * step + step * 0.5f;
                if (x > w - 8f * d) {
                    continue;
                }
                // Bulbs hang 58% of the sag plus 1.8 dp below the wire's end points.
                float yb = y + sag * 0.58f + 1.8f * d;
                int c = colors[i % colors.length];
                // twinkle ranges from 0.16 to 1.0, giving halo alpha about 33 to 70, core alpha
                // about 158 to 230 and highlight alpha about 19 to 120.
                float twinkle = 0.58f + 0.42f * (float) Math.sin(t * 2.4f + i * 1.15f);
                paint.setColor(withAlpha(c, (int) (26 + twinkle * 44)));
                canvas.drawCircle(x, yb, (3.8f + twinkle * 1.5f) * d, paint);
                paint.setColor(withAlpha(c, (int) (145 + twinkle * 85)));
                canvas.drawCircle(x, yb, 2.1f * d, paint);
                paint.setColor(withAlpha(0xFFFFFFFF, (int) (twinkle * 120)));
                canvas.drawCircle(x - 0.5f * d, yb - 0.5f * d, 0.75f * d, paint);
            }
        }

        /**
         * Alpha fades linearly between 32% and 68% of the height. Example: h=1000 and y=500 give a
         * multiplier of 1-(180/360)=0.5, so alpha 80 becomes 40; results of 4 or below are
         * skipped.
         */
        private void drawParticles(Canvas canvas, int h, float t) {
            int[] colors = spec.bulbColors;
            float fadeTop = h * 0.32f;
            float fadeBottom = h * 0.68f;
            for (int i = 0; i < particles.size(); i++) {
                Particle p = particles.get(i);
                float alphaMul = 1f;
                if (p.y > fadeTop) {
                    alphaMul = Math.max(0f, 1f - (p.y - fadeTop) / Math.max(1f, fadeBottom - fadeTop));
                }
                int alpha = (int) (p.alpha * alphaMul);
                if (alpha <= 4) {
                    continue;
                }
                // Type 0 is always white; other types cycle through the bulb colors.
                int c = spec.particleType == 0 ? 0xFFFFFFFF : colors[p.colorIndex % colors.length];
                // Type 0 draws a dot with a cross, types 1 and 4 a twinkling cross, type 2 a
                // symmetric shape from two cubic curves, and every other type a plain dot.
                if (spec.particleType == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(withAlpha(0xFFFFFFFF, alpha));
                    canvas.drawCircle(p.x, p.y, p.radius * 0.58f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1f, p.radius * 0.22f));
                    paint.setColor(withAlpha(0xFFE2E8F0, (int) (alpha * 0.75f)));
                    canvas.drawLine(p.x - p.radius, p.y, p.x + p.radius, p.y, paint);
                    canvas.drawLine(p.x, p.y - p.radius, p.x, p.y + p.radius, paint);
                } else if (spec.particleType == 1 || spec.particleType == 4) {
                    float twinkle = 0.65f + 0.35f * (float) Math.sin(t * 3.2f + p.phase);
                    float s = p.radius * (0.85f + 0.25f * twinkle);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.1f, s * 0.28f));
                    paint.setColor(withAlpha(c, (int) (alpha * twinkle)));
                    canvas.drawLine(p.x - s, p.y, p.x + s, p.y, paint);
                    canvas.drawLine(p.x, p.y - s, p.x, p.y + s, paint);
                } else if (spec.particleType == 2) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(withAlpha(c, alpha));
                    float size = p.radius * 0.75f;
                    shapePath.reset();
                    shapePath.moveTo(p.x, p.y + size * 0.75f);
                    shapePath.cubicTo(
                        p.x - size * 1.3f, p.y - size * 0.1f,
                        p.x - size * 0.6f, p.y - size * 1.1f,
                        p.x, p.y - size * 0.35f
                    );
                    shapePath.cubicTo(
                        p.x + size * 0.6f, p.y - size * 1.1f,
                        p.x + size * 1.3f, p.y - size * 0.1f,
                        p.x, p.y + size * 0.75f
                    );
                    canvas.drawPath(shapePath, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(withAlpha(c, alpha));
                    canvas.drawCircle(p.x, p.y, p.radius * 0.62f, paint);
                }
            }
        }

        private float dp(float value) {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
            );
        }
    }

    /**
     * Card decoration that reads focus at draw time and relies on the focus listener's
     * invalidations. Top 10, hero and focused cards get a gradient outline, plus a glow fill when
     * focused; resting cards get a small bar on the left edge.
     */
    private static final class CardSeasonalDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private boolean isTop10OrHero;

        CardSeasonalDrawable(View target, ThemeSpec spec, boolean isTop10OrHero) {
            this.targetView = target;
            this.spec = spec;
            this.isTop10OrHero = isTop10OrHero;
            borderPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setStyle(Paint.Style.FILL);
        }

        void updateSpec(ThemeSpec spec, boolean isTop10OrHero) {
            this.spec = spec;
            this.isTop10OrHero = isTop10OrHero;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Views under 24 by 20 px are skipped.
            if (b.width() < 24 || b.height() < 20 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            boolean focused = targetView.isFocused() || targetView.isSelected() || targetView.isPressed();
            
            if (isTop10OrHero || focused) {
                // Top10 / hero or focused cards: full outline; emblem only on Top10 / hero
                float stroke = focused ? 2.2f * d : 1.25f * d;
                float inset = stroke * 0.6f;
                rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
                // Corner radius is the smaller of 12 dp and 18% of the shorter side. Example: an
                // unfocused 100x60 px card at density 2 has stroke 2.5 and inset 1.5, giving a
                // 97x57 rect and radius min(24, 10.26) = 10.26.
                float radius = Math.min(12f * d, Math.min(rect.width(), rect.height()) * 0.18f);
                if (focused) {
                    glowPaint.setShader(new LinearGradient(
                        rect.left, rect.top, rect.right, rect.bottom,
                        withAlpha(spec.primaryColor, 34), withAlpha(spec.accentColor, 20),
                        Shader.TileMode.CLAMP
                    ));
                    canvas.drawRoundRect(rect, radius, radius, glowPaint);
                }
                borderPaint.setStrokeWidth(stroke);
                borderPaint.setShader(new LinearGradient(
                    rect.left, rect.top, rect.right, rect.bottom,
                    new int[]{
                        withAlpha(spec.accentColor, focused ? 240 : 140),
                        withAlpha(spec.primaryColor, focused ? 215 : 110),
                        withAlpha(spec.secondaryColor, focused ? 225 : 120)
                    },
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
                ));
                canvas.drawRoundRect(rect, radius, radius, borderPaint);
                // The emblem needs at least 72 dp of width.
                if (isTop10OrHero && b.width() >= (int)(72f * d)) {
                    drawMiniEmblem(canvas, rect.right - 9f * d, rect.top + 9f * d, 3f * d, spec, emblemPaint, focused ? 225 : 165);
                }
            } else {
                // Resting state: small accent bar on the left edge
                float barLen = b.height() * 0.42f;
                // The bar is 42% of the height, centered vertically, and spans 1.5 to 3.5 dp from
                // the left edge.
                float barTop = (b.height() - barLen) * 0.5f;
                rect.set(b.left + 1.5f * d, barTop, b.left + 3.5f * d, barTop + barLen);
                glowPaint.setShader(null);
                glowPaint.setColor(withAlpha(spec.primaryColor, 95));
                canvas.drawRoundRect(rect, 2f * d, 2f * d, glowPaint);
            }
        }

        /**
         * Alpha and color filters from outside are ignored; every paint's alpha is set inside
         * draw.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Section header decoration: a vertical gradient pill along the left edge, a fading underline
     * up to 55% of the width or 180 dp, and an emblem just above the pill.
     */
    private static final class SectionHeaderSeasonalDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF pillRect = new RectF();

        SectionHeaderSeasonalDrawable(View target, ThemeSpec spec) {
            this.targetView = target;
            this.spec = spec;
        }

        void updateSpec(ThemeSpec spec) {
            this.spec = spec;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() < 24 || b.height() < 12 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            float barW = 3.2f * d;
            // The pill spans the middle 64% of the height, 18% in from the top and the bottom.
            float top = b.top + b.height() * 0.18f;
            float bottom = b.bottom - b.height() * 0.18f;
            pillRect.set(b.left + 1f * d, top, b.left + 1f * d + barW, bottom);
            barPaint.setShader(new LinearGradient(
                pillRect.left, top, pillRect.left, bottom,
                spec.accentColor, spec.primaryColor, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(pillRect, barW, barW, barPaint);

            float lineW = Math.min(b.width() * 0.55f, 180f * d);
            float lineY = b.bottom - 1.2f * d;
            linePaint.setStrokeWidth(1.5f * d);
            linePaint.setShader(new LinearGradient(
                b.left + 6f * d, lineY, b.left + 6f * d + lineW, lineY,
                new int[]{
                    withAlpha(spec.primaryColor, 200),
                    withAlpha(spec.accentColor, 165),
                    0x00000000
                },
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawLine(b.left + 6f * d, lineY, b.left + 6f * d + lineW, lineY, linePaint);
            drawMiniEmblem(canvas, b.left + 2.6f * d, top - 2.2f * d, 2.4f * d, spec, emblemPaint, 210);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Button decoration: translucent gradient fill, gradient border, a short highlight line along
     * the top edge and a corner emblem on larger buttons; focus raises alpha and stroke width.
     */
    private static final class ButtonSeasonalDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path frostPath = new Path();

        ButtonSeasonalDrawable(View target, ThemeSpec spec) {
            this.targetView = target;
            this.spec = spec;
            borderPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStyle(Paint.Style.FILL);
            frostPaint.setStyle(Paint.Style.STROKE);
            frostPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        void updateSpec(ThemeSpec spec) {
            this.spec = spec;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() < 16 || b.height() < 14 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            boolean focused = targetView.isFocused() || targetView.isSelected() || targetView.isPressed();
            float stroke = focused ? 2.1f * d : 1.35f * d;
            float inset = stroke * 0.65f;
            rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            // Radius is 44% of the height, capped at 14 dp, so short buttons look nearly
            // pill-shaped.
            float radius = Math.min(rect.height() * 0.44f, 14f * d);
            fillPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                new int[]{
                    withAlpha(spec.primaryColor, focused ? 46 : 22),
                    withAlpha(spec.accentColor, focused ? 32 : 12),
                    withAlpha(spec.secondaryColor, focused ? 40 : 18)
                },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);

            borderPaint.setStrokeWidth(stroke);
            borderPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                new int[]{
                    withAlpha(spec.primaryColor, focused ? 245 : 175),
                    withAlpha(spec.accentColor, focused ? 255 : 195),
                    withAlpha(spec.secondaryColor, focused ? 235 : 165)
                },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, borderPaint);

            float frostStart = rect.left + radius * 0.7f;
            float frostEnd = rect.right - radius * 0.7f;
            // The highlight is drawn only if it is still longer than 8 dp after trimming 0.7 of
            // the radius from each end.
            if (frostEnd > frostStart + 8f * d) {
                frostPaint.setStrokeWidth(focused ? 2.2f * d : 1.5f * d);
                int frostColor = spec.particleType == 0 ? 0xFFFFFFFF : spec.accentColor;
                frostPaint.setShader(new LinearGradient(
                    frostStart, rect.top, frostEnd, rect.top,
                    new int[]{0x00000000, withAlpha(frostColor, focused ? 225 : 150), 0x00000000},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
                ));
                frostPath.reset();
                frostPath.moveTo(frostStart, rect.top + 0.6f * d);
                frostPath.lineTo(frostEnd, rect.top + 0.6f * d);
                canvas.drawPath(frostPath, frostPaint);
            }

            // The emblem needs at least 68 by 26 dp.
            if (b.width() >= (int) (68f * d) && b.height() >= (int) (26f * d)) {
                drawMiniEmblem(
                    canvas,
                    rect.right - 8.5f * d,
                    rect.top + 7.5f * d,
                    focused ? 3.2f * d : 2.5f * d,
                    spec,
                    emblemPaint,
                    focused ? 230 : 175
                );
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Avatar frame that also counts the parent's focus, so focusing the whole profile card lights
     * the frame, and adds a dark badge with the emblem at the top-right.
     */
    private static final class ProfileAvatarSeasonalDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path frostPath = new Path();

        ProfileAvatarSeasonalDrawable(View target, ThemeSpec spec) {
            this.targetView = target;
            this.spec = spec;
            borderPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setStyle(Paint.Style.FILL);
            frostPaint.setStyle(Paint.Style.STROKE);
            frostPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        void updateSpec(ThemeSpec spec) {
            this.spec = spec;
        }

        private boolean isCardFocused() {
            if (targetView.isFocused() || targetView.isSelected() || targetView.isPressed()) {
                return true;
            }
            ViewParent parent = targetView.getParent();
            if (parent instanceof View) {
                View pv = (View) parent;
                return pv.isFocused() || pv.isSelected() || pv.isPressed();
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Containers under 40 px on either side are skipped.
            if (b.width() < 40 || b.height() < 40 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            boolean focused = isCardFocused();
            float stroke = focused ? 3.0f * d : 1.85f * d;
            float inset = stroke * 0.6f;
            rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            float radius = Math.min(rect.width(), rect.height()) * 0.22f;

            glowPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                withAlpha(spec.primaryColor, focused ? 56 : 20),
                withAlpha(spec.accentColor, focused ? 38 : 10),
                Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, glowPaint);

            borderPaint.setStrokeWidth(stroke);
            borderPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                new int[]{
                    withAlpha(spec.primaryColor, focused ? 255 : 195),
                    withAlpha(spec.accentColor, focused ? 255 : 215),
                    withAlpha(spec.secondaryColor, focused ? 245 : 185)
                },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, borderPaint);

            float frostStart = rect.left + radius * 0.65f;
            float frostEnd = rect.right - radius * 0.65f;
            if (frostEnd > frostStart + 10f * d) {
                frostPaint.setStrokeWidth(focused ? 2.6f * d : 1.8f * d);
                int frostColor = spec.particleType == 0 ? 0xFFFFFFFF : spec.accentColor;
                frostPaint.setShader(new LinearGradient(
                    frostStart, rect.top, frostEnd, rect.top,
                    new int[]{0x00000000, withAlpha(frostColor, focused ? 240 : 175), 0x00000000},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
                ));
                frostPath.reset();
                frostPath.moveTo(frostStart, rect.top + 0.8f * d);
                frostPath.lineTo(frostEnd, rect.top + 0.8f * d);
                canvas.drawPath(frostPath, frostPaint);
            }

            // The badge radius is 9 dp, or 10.5 dp when focused; its outline reuses borderPaint,
            // which still has the frame's gradient shader set.
            float em = focused ? 10.5f * d : 9.0f * d;
            float emX = rect.right - em - 3.5f * d;
            float emY = rect.top + em + 3.5f * d;
            glowPaint.setShader(null);
            glowPaint.setColor(withAlpha(0xFF0B1324, 210));
            canvas.drawCircle(emX, emY, em, glowPaint);
            borderPaint.setStrokeWidth(1.2f * d);
            canvas.drawCircle(emX, emY, em, borderPaint);
            drawMiniEmblem(canvas, emX, emY, em * 0.48f, spec, emblemPaint, 245);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Underline for the profiles title: centered, at most 42% of the width or 110 dp to each side,
     * fading out at both ends, with the emblem at its middle.
     */
    private static final class ProfilesTitleSeasonalDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ProfilesTitleSeasonalDrawable(View target, ThemeSpec spec) {
            this.targetView = target;
            this.spec = spec;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }

        void updateSpec(ThemeSpec spec) {
            this.spec = spec;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() < 40 || b.height() < 16 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            float cx = b.exactCenterX();
            float halfW = Math.min(b.width() * 0.42f, 110f * d);
            float y = b.bottom - 1.5f * d;
            linePaint.setStrokeWidth(2.0f * d);
            linePaint.setShader(new LinearGradient(
                cx - halfW, y, cx + halfW, y,
                new int[]{
                    0x00000000,
                    withAlpha(spec.primaryColor, 220),
                    withAlpha(spec.accentColor, 250),
                    withAlpha(spec.secondaryColor, 220),
                    0x00000000
                },
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawLine(cx - halfW, y, cx + halfW, y, linePaint);
            drawMiniEmblem(canvas, cx, y, 2.8f * d, spec, emblemPaint, 240);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Tab decoration; isActiveTab comes from decorateMainNavTab, focus is read at draw time, and
     * the tab is interactive when either holds.
     */
    private static final class MainNavTabDrawable extends Drawable {
        private final View targetView;
        private ThemeSpec spec;
        private boolean isTvTab;
        private boolean isActiveTab;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint emblemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final RectF indRect = new RectF();
        private final Path frostPath = new Path();

        MainNavTabDrawable(View targetView, ThemeSpec spec, boolean isTvTab, boolean isActiveTab) {
            this.targetView = targetView;
            this.spec = spec;
            this.isTvTab = isTvTab;
            this.isActiveTab = isActiveTab;

            fillPaint.setStyle(Paint.Style.FILL);
            borderPaint.setStyle(Paint.Style.STROKE);
            frostPaint.setStyle(Paint.Style.STROKE);
            frostPaint.setStrokeCap(Paint.Cap.ROUND);
            indicatorPaint.setStyle(Paint.Style.FILL);
        }

        void updateState(ThemeSpec spec, boolean isTvTab, boolean isActiveTab) {
            this.spec = spec;
            this.isTvTab = isTvTab;
            this.isActiveTab = isActiveTab;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b.width() < 20 || b.height() < 20 || spec == null) {
                return;
            }
            float d = targetView.getResources().getDisplayMetrics().density;
            boolean focused = targetView.isFocused() || targetView.isSelected() || targetView.isPressed();
            boolean isInteractive = isActiveTab || focused;

            // TV tabs inset 2.5 dp at the sides and 9 dp top and bottom; phone tabs 3.5 dp and 5
            // dp.
            float inset = isTvTab ? 2.5f * d : 3.5f * d;
            float vInset = isTvTab ? 9f * d : 5f * d;
            rect.set(b.left + inset, b.top + vInset, b.right - inset, b.bottom - vInset);

            // Nothing is drawn when the insets leave less than 12 dp in either direction.
            if (rect.width() < 12f * d || rect.height() < 12f * d) return;

            float radius = Math.min(rect.height() * 0.36f, 13f * d);
            // Stroke is 2.1 dp when focused, 1.65 dp when only active and 1.05 dp otherwise.
            float stroke = focused ? 2.1f * d : (isActiveTab ? 1.65f * d : 1.05f * d);

            // 1. Fill gradient tint
            fillPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                new int[]{
                    withAlpha(spec.primaryColor, isInteractive ? 58 : 18),
                    withAlpha(spec.accentColor, isInteractive ? 36 : 10),
                    withAlpha(spec.secondaryColor, isInteractive ? 48 : 16)
                },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);

            // 2. Border stroke
            borderPaint.setStrokeWidth(stroke);
            borderPaint.setShader(new LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                new int[]{
                    withAlpha(spec.primaryColor, isInteractive ? 240 : 110),
                    withAlpha(spec.accentColor, isInteractive ? 255 : 95),
                    withAlpha(spec.secondaryColor, isInteractive ? 225 : 105)
                },
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
            ));
            canvas.drawRoundRect(rect, radius, radius, borderPaint);

            // 3. Frost shimmer
            float frostStart = rect.left + radius * 0.65f;
            float frostEnd = rect.right - radius * 0.65f;
            if (frostEnd > frostStart + 6f * d) {
                frostPaint.setStrokeWidth(isInteractive ? 1.8f * d : 1.1f * d);
                int frostColor = spec.particleType == 0 ? 0xFFFFFFFF : spec.accentColor;
                frostPaint.setShader(new LinearGradient(
                    frostStart, rect.top, frostEnd, rect.top,
                    new int[]{0x00000000, withAlpha(frostColor, isInteractive ? 215 : 85), 0x00000000},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP
                ));
                frostPath.reset();
                frostPath.moveTo(frostStart, rect.top + 0.6f * d);
                frostPath.lineTo(frostEnd, rect.top + 0.6f * d);
                canvas.drawPath(frostPath, frostPaint);
            }

            // 4. Indicator pill at the top of active/focused phone tabs
            if (isInteractive) {
                // Only phone tabs get the top pill; TV tabs show their own indicator views.
                if (!isTvTab) {
                    float indW = Math.min(rect.width() * 0.46f, 26f * d);
                    float indH = 2.6f * d;
                    float indX = rect.centerX();
                    indRect.set(indX - indW * 0.5f, rect.top + 1.4f * d, indX + indW * 0.5f, rect.top + 1.4f * d + indH);
                    indicatorPaint.setShader(new LinearGradient(
                        indRect.left, indRect.top, indRect.right, indRect.top,
                        spec.primaryColor, spec.accentColor, Shader.TileMode.CLAMP
                    ));
                    canvas.drawRoundRect(indRect, indH, indH, indicatorPaint);
                }
            }

            // 5. Corner emblem on active/focused tabs
            if (isInteractive) {
                // The emblem needs at least 38 dp of inset width.
                if (rect.width() >= 38f * d) {
                    drawMiniEmblem(
                        canvas,
                        rect.right - 6.5f * d,
                        rect.top + 6.5f * d,
                        2.3f * d,
                        spec,
                        emblemPaint,
                        225
                    );
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Shared emblem in the accent color: a cross with diagonals for particle types 0 and 1, a
     * filled dot for every other type. The caller's paint is left in whichever style was set last.
     */
    private static void drawMiniEmblem(
        Canvas canvas,
        float cx,
        float cy,
        float size,
        ThemeSpec spec,
        Paint paint,
        int alpha
    ) {
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is 42% of size with a 1.4 px floor.
        paint.setStrokeWidth(Math.max(1.4f, size * 0.42f));
        paint.setColor(withAlpha(spec.accentColor, alpha));
        if (spec.particleType == 0 || spec.particleType == 1) {
            canvas.drawLine(cx - size, cy, cx + size, cy, paint);
            canvas.drawLine(cx, cy - size, cx, cy + size, paint);
            canvas.drawLine(cx - size * 0.68f, cy - size * 0.68f, cx + size * 0.68f, cy + size * 0.68f, paint);
            canvas.drawLine(cx - size * 0.68f, cy + size * 0.68f, cx + size * 0.68f, cy - size * 0.68f, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size * 0.72f, paint);
        }
    }

    /**
     * Replaces the alpha byte with the clamped value and keeps the RGB. Example: an alpha of 300
     * becomes 255 and -5 becomes 0.
     */
    private static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Immutable resolved config; enabled already accounts for the none theme.
     */
    public static final class ThemeConfig {
        public final boolean enabled;
        public final String theme;
        public final String scope;
        public final boolean particles;
        public final boolean garland;
        public final boolean buttonAccents;
        public final boolean sectionAccents;
        public final String intensity;

        public ThemeConfig(
            boolean enabled,
            String theme,
            String scope,
            boolean particles,
            boolean garland,
            boolean buttonAccents,
            boolean sectionAccents,
            String intensity
        ) {
            // The theme none disables everything regardless of the enabled flag.
            this.enabled = enabled && !"none".equals(theme);
            this.theme = theme;
            this.scope = scope;
            this.particles = particles;
            this.garland = garland;
            this.buttonAccents = buttonAccents;
            this.sectionAccents = sectionAccents;
            this.intensity = intensity;
        }
    }

    /**
     * Immutable theme description; bulbColors is stored as passed, so callers share that array.
     */
    public static final class ThemeSpec {
        public final String id;
        public final int primaryColor;
        public final int secondaryColor;
        public final int accentColor;
        public final int[] bulbColors;
        public final int particleType;
        public final boolean supportsGarland;

        public ThemeSpec(
            String id,
            int primaryColor,
            int secondaryColor,
            int accentColor,
            int[] bulbColors,
            int particleType,
            boolean supportsGarland
        ) {
            this.id = id;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.accentColor = accentColor;
            this.bulbColors = bulbColors;
            this.particleType = particleType;
            this.supportsGarland = supportsGarland;
        }
    }
}
