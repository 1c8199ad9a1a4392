/*
 * Decides whether the app runs in TV mode and keeps the intro intent consistent with that answer.
 * resolveTv returns true at the first positive signal, trying in order: the caller's flag, a
 * "force_tv_mode" intent extra, the configuration UI mode, UiModeManager, the leanback or
 * television system features, and finally DeviceManager.isTv through reflection.
 * normalizeIntroIntent feeds the intent's "is_tv" extra into resolveTv and rewrites the intent
 * only when the answer differs.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public final class StartupDevice359 {
    private StartupDevice359() {
    }

    /**
     * A true initialTv is never overturned; the checks can only change false into true. Each step
     * swallows its own RuntimeException so the next one still runs, and the last step returns
     * false on any failure, including a missing class or method.
     */
    public static boolean resolveTv(
            Context context,
            boolean initialTv
    ) {
        if (initialTv) {
            return true;
        }

        if (context == null) {
            return false;
        }

        try {
            if (context instanceof Activity) {
                Intent intent =
                        ((Activity) context)
                                .getIntent();

                if (intent != null
                        && intent.getBooleanExtra(
                        "force_tv_mode",
                        false
                )) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }

        try {
            // Masking with UI_MODE_TYPE_MASK separates the device-type bits from the night-mode
            // bits sharing the same int.
            if ((
                    context.getResources()
                            .getConfiguration().uiMode
                            & Configuration
                            .UI_MODE_TYPE_MASK
            ) == Configuration
                    .UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        try {
            Object mode =
                    context.getSystemService(
                            Context.UI_MODE_SERVICE
                    );

            if (mode instanceof UiModeManager
                    && ((UiModeManager) mode)
                    .getCurrentModeType()
                    == Configuration
                    .UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        try {
            PackageManager packages =
                    context.getPackageManager();

            if (packages.hasSystemFeature(
                    PackageManager.FEATURE_LEANBACK
            )
                    || packages.hasSystemFeature(
                    PackageManager.FEATURE_TELEVISION
            )) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }

        // Loads and initializes the class through the context's class loader, reads its static
        // INSTANCE and calls isTv(Context). Only Boolean.TRUE counts; null or any other result
        // gives false.
        try {
            Class<?> type =
                    Class.forName(
                            "com.dorvera.tv.utils.DeviceManager",
                            true,
                            context.getClassLoader()
                    );

            Object instance =
                    type.getField("INSTANCE")
                            .get(null);

            return Boolean.TRUE.equals(
                    type.getMethod(
                            "isTv",
                            Context.class
                    ).invoke(
                            instance,
                            context
                    )
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean normalizeIntroIntent(
            Activity activity,
            Intent intent
    ) {
        // A null intent counts as declaring false, and then nothing is written back.
        boolean declared =
                intent != null
                        && intent.getBooleanExtra(
                        "is_tv",
                        false
                );

        boolean actual =
                resolveTv(
                        activity,
                        declared
                );

        // resolveTv never turns a true into false, so a mismatch means the extra said false while
        // a check found TV. In that case "is_tv" is set and "intro_url" is replaced by the stored
        // intro for the new orientation, trimmed, or "" when none is stored.
        if (intent != null
                && actual != declared) {
            intent.putExtra(
                    "is_tv",
                    actual
            );

            String preference =
                    actual
                            ? "intro_horizontal_url"
                            : "intro_vertical_url";

            String value =
                    activity
                            .getSharedPreferences(
                                    "startup_config",
                                    Context.MODE_PRIVATE
                            )
                            .getString(
                                    preference,
                                    ""
                            );

            intent.putExtra(
                    "intro_url",
                    value != null
                            ? value.trim()
                            : ""
            );
        }

        // The resolved answer is returned whether or not the intent was changed.
        return actual;
    }
}
