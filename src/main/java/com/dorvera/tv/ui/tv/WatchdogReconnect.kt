/*
 * Triggers a reconnect on the activity directly, with no playback-state check beforehand.
 */
package com.dorvera.tv.ui.tv

import androidx.annotation.MainThread

/** Reconexão disparada pelo watchdog. */
class WatchdogReconnect(
    private val activity: TvPlayerActivity
) {
    @MainThread
    fun run() {
        activity.doReconnect()
    }
}
