/*
 * Keeps the status and navigation bars visible, in a fixed color, on phone-style activities and
 * dialogs, and leaves activities that isTv accepts untouched. As the Application, it registers
 * itself for lifecycle callbacks, reapplies the bars on create, start and resume, and forwards
 * lifecycle events to ClassicMode358 and SeasonalTheme360. applyWindow resets flags and colors on
 * every call. Its inset-padding, visibility and focus hooks are installed only once per window, as
 * recorded in WINDOWS, and they call it again whenever the system hides the bars or the window
 * regains focus. The public helpers route hide and visibility requests through the same TV check.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Applies and maintains status/navigation bar visibility and color. */
public final class MobileBars352 extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Windows that already have their hooks installed; weak keys let discarded windows drop out,
     * and the synchronized wrapper serialises access.
     */
    private static final Map<Window, Boolean> WINDOWS =
            Collections.synchronizedMap(new WeakHashMap<Window, Boolean>());

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Checks in order: a null activity, a class name containing ".ui.tv.", the force_tv_mode
     * extra, a television uiMode, then the saved tv_mode_detected preference. The first match
     * returns true; otherwise the result is false.
     */
    public static boolean isTv(Activity activity) {
        if (activity == null) return true;
        String name = activity.getClass().getName();
        if (name.contains(".ui.tv.")) return true;
        if (activity.getIntent() != null
                && activity.getIntent().getBooleanExtra("force_tv_mode", false)) {
            return true;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return activity.getSharedPreferences("device_mode_prefs", MODE_PRIVATE)
                .getBoolean("tv_mode_detected", false);
    }

    @SuppressWarnings("deprecation")
    public static void apply(Activity activity) {
        if (isTv(activity)) return;
        applyWindow(activity.getWindow());
    }

    /**
     * Calls hide(types) only for TV activities and show(types) otherwise, looked up by reflection
     * as a public int method. Failures are ignored, and the bars are reapplied either way.
     */
    public static void hideCompat(Object compatController, int types, Activity activity) {
        try {
            Method method = compatController.getClass().getMethod(isTv(activity) ? "hide" : "show", int.class);
            method.invoke(compatController, types);
        } catch (Exception ignored) {
        }
        apply(activity);
    }

    @SuppressWarnings("deprecation")
    public static void visibility(View view, int tvValue) {
        android.content.Context context = view.getContext();
        // Unwraps ContextWrapper layers until an Activity, or a context that is not a wrapper, is
        // reached.
        while (context instanceof android.content.ContextWrapper
                && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        Activity activity = context instanceof Activity ? (Activity) context : null;
        // On a phone activity every flag is cleared, so the requested hiding is dropped; a TV
        // activity, or no activity found, keeps tvValue.
        view.setSystemUiVisibility(activity != null && !isTv(activity) ? 0 : tvValue);
        if (activity != null) apply(activity);
    }

    public static void applyDialog(Activity activity, Dialog dialog) {
        if (isTv(activity) || dialog == null) return;
        applyWindow(dialog.getWindow());
    }

    private static void applyWindow(Window window) {
        if (window == null) return;
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(8, 11, 20));
            window.setNavigationBarColor(Color.rgb(8, 11, 20));

            View decor = window.getDecorView();
            // Removes every flag that hides the bars, lays content out behind them or asks for
            // light bars; all other bits are kept.
            int flags = decor.getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                    & ~View.SYSTEM_UI_FLAG_IMMERSIVE
                    & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Writes only on change, so an identical value does not set off the visibility
            // listener again.
            if (decor.getSystemUiVisibility() != flags) decor.setSystemUiVisibility(flags);

            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30+, content is fitted inside the bars, the bars are shown, and both
                // light-appearance bits are cleared by passing 0 under a mask that covers them.
                window.setDecorFitsSystemWindows(true);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.systemBars());
                    controller.setSystemBarsAppearance(0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
            }

            // Everything above is reapplied on each call; the hooks below are installed once per
            // window.
            if (WINDOWS.containsKey(window)) return;
            WINDOWS.put(window, true);

            View content = decor.findViewById(android.R.id.content);
            if (content != null) {
                // The original padding is captured once, so each inset pass adds to it instead of
                // piling up. With base top 0 and a 63 px inset, each pass sets 63, not 63 and then
                // 126.
                int left = content.getPaddingLeft();
                int top = content.getPaddingTop();
                int right = content.getPaddingRight();
                int bottom = content.getPaddingBottom();
                content.setOnApplyWindowInsetsListener((view, insets) -> {
                    int l;
                    int t;
                    int r;
                    int b;
                    if (Build.VERSION.SDK_INT >= 30) {
                        Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                        l = system.left;
                        t = system.top;
                        r = system.right;
                        b = system.bottom;
                    } else {
                        l = insets.getSystemWindowInsetLeft();
                        t = insets.getSystemWindowInsetTop();
                        r = insets.getSystemWindowInsetRight();
                        b = insets.getSystemWindowInsetBottom();
                    }
                    // Padding is set only when it differs, so repeated identical insets do not
                    // request layout again.
                    if (view.getPaddingLeft() != left + l
                            || view.getPaddingTop() != top + t
                            || view.getPaddingRight() != right + r
                            || view.getPaddingBottom() != bottom + b) {
                        view.setPadding(left + l, top + t, right + r, bottom + b);
                    }
                    // Consumed so child views do not pad for the same bars again.
                    return insets.consumeSystemWindowInsets();
                });
                // Triggers the first inset pass now instead of waiting for the next one.
                content.requestApplyInsets();
            }

            // The hooks reach the window only through this weak reference, so they do not keep it
            // reachable themselves.
            WeakReference<Window> reference = new WeakReference<>(window);
            decor.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0) {
                                Window current = reference.get();
                                if (current != null) applyWindow(current);
                            }
                        }
                    });

            // Wraps the existing callback in a proxy that forwards every method unchanged. The
            // underlying cause of an InvocationTargetException is rethrown, so callers see the
            // original exception. When focus is gained (argument true), the bars are reapplied.
            Window.Callback original = window.getCallback();
            if (original != null) {
                window.setCallback((Window.Callback) Proxy.newProxyInstance(
                        Window.Callback.class.getClassLoader(),
                        new Class[]{Window.Callback.class},
                        (proxy, method, arguments) -> {
                            Object result;
                            try {
                                result = method.invoke(original, arguments);
                            } catch (InvocationTargetException exception) {
                                throw exception.getCause();
                            }
                            if ("onWindowFocusChanged".equals(method.getName())
                                    && arguments != null
                                    && Boolean.TRUE.equals(arguments[0])) {
                                Window current = reference.get();
                                if (current != null) applyWindow(current);
                            }
                            return result;
                        }));
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
        ClassicMode358.onResumed(activity);
        SeasonalTheme360.onResumed(activity);
        if (!isTv(activity)) {
            apply(activity);
            // onActivityCreated runs before setContentView in the activity's onCreate, so a second
            // apply is posted to run after that layout setup.
            activity.getWindow().getDecorView().post(() -> apply(activity));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ClassicMode358.onResumed(activity);
        SeasonalTheme360.onResumed(activity);
        apply(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        apply(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SeasonalTheme360.onPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SeasonalTheme360.onPaused(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    /**
     * Drops the window entry at once instead of waiting for its weak key to be collected.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        SeasonalTheme360.onDestroyed(activity);
        WINDOWS.remove(activity.getWindow());
    }
}
