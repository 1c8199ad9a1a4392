/*
 * Picks the screen to open at launch from values cached in the "startup_config" preferences. It
 * opens the update screen when a newer version code and a download URL are stored, then the intro
 * screen when it is enabled and not yet completed, and otherwise the requested target. Both
 * intermediate intents carry the target class name and the TV flag so that screen can continue on
 * afterwards.
 */
package com.dorvera.tv.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvera.tv.ui.auth.IntroActivity;
import com.dorvera.tv.ui.auth.UpdateActivity;

public final class StartupFlow {

    public static Intent createIntent(Context context, Class<?> target, boolean requestedTv) {
        boolean isTv = StartupDevice359.resolveTv(context, requestedTv);
        SharedPreferences preferences =
                context.getSharedPreferences("startup_config", Context.MODE_PRIVATE);
        boolean introUnlocked = IntroActivity.hasCompleted(context);
        if (introUnlocked) {
            preferences.edit().remove("intro_skip_once").apply();
        }
        int latestVersion = preferences.getInt("update_latest_version_code", 0);
        int currentVersion;
        String currentVersionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionName = packageInfo.versionName;
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Because rethrow is declared to return RuntimeException, the throw keyword here tells
            // the compiler this catch block never completes, so currentVersion counts as assigned
            // below; the checked exception itself propagates unwrapped.
            throw rethrow(e);
        }

        // Example: installed code 12 with a stored minimum of 15 gives true and forces the update
        // below; with nothing stored, the default 1 keeps this false.
        boolean minimumRequired =
                currentVersion < preferences.getInt("update_min_version_code", 1);
        preferences.getString("update_latest_version_name", "");

        // The stored default of 0 means no update is offered until a preload has saved a newer
        // code.
        if (latestVersion > currentVersion) {
            String apkUrl = preferences.getString("update_apk_url", "");
            if (apkUrl != null
                    && !apkUrl.isEmpty()
                    && AppUpdateManager354.shouldShowCachedUpdate(context)) {
                Intent intent = new Intent(context, UpdateActivity.class);
                intent.putExtra("next_class", target.getName());
                intent.putExtra("is_tv", isTv);
                intent.putExtra("apk_url", apkUrl);
                intent.putExtra("force", preferences.getBoolean("update_force", false) || minimumRequired);
                intent.putExtra("release_notes", preferences.getString(
                        "update_release_notes", "Hay una nueva versión disponible."));
                return intent;
            }
        }

        // With no stored flag the default false skips the intro; TV devices get the horizontal URL
        // and others the vertical one.
        if (!introUnlocked && preferences.getBoolean("intro_enabled", false)) {
            String introUrl = preferences.getString(
                    isTv ? "intro_horizontal_url" : "intro_vertical_url", "");
            if (introUrl != null && !introUrl.isEmpty()) {
                Intent intent = new Intent(context, IntroActivity.class);
                intent.putExtra("next_class", target.getName());
                intent.putExtra("is_tv", isTv);
                intent.putExtra("intro_url", introUrl);
                return intent;
            }
        }

        return new Intent(context, target);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
