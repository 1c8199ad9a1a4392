/*
 * Forwards update checks, with the manual-trigger flag, unchanged to AppUpdateManager354.
 */
package com.dorvera.tv.utils;

import android.app.Activity;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static void checkForUpdates(Activity activity, boolean manualTrigger) {
        AppUpdateManager354.checkForUpdates(activity, manualTrigger);
    }
}
