/*
 * Keeps one flag, profile_chosen, in the profile_runtime preferences: clear sets it false,
 * markChosen sets it true, and isChosen reads it, defaulting to false when never written. Both
 * writes use apply, so they reach disk asynchronously.
 */
package com.dorvera.tv.utils;

import android.content.Context;

/** Stores whether a profile has been chosen for the active IPTV account. */
public final class ProfileRuntimeState {
    private ProfileRuntimeState() { }

    public static void clear(Context context) {
        context.getSharedPreferences("profile_runtime", Context.MODE_PRIVATE).edit()
            .putBoolean("profile_chosen", false).apply();
    }

    public static boolean isChosen(Context context) {
        return context.getSharedPreferences("profile_runtime", Context.MODE_PRIVATE).getBoolean("profile_chosen", false);
    }

    public static void markChosen(Context context) {
        context.getSharedPreferences("profile_runtime", Context.MODE_PRIVATE).edit()
            .putBoolean("profile_chosen", true).apply();
    }
}
