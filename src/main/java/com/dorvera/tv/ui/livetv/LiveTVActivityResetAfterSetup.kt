/*
 * Ends a reconnect: clears the flag and retry count, cancels its job, hides indicators and
 * restarts the watchdog.
 */
package com.dorvera.tv.ui.livetv

import android.view.View

fun LiveTVActivity.resetAfterSetup() {
    isReconnecting      = false
    retryCount          = 0
    reconnectJob?.cancel()
    progressMiniPlayer.visibility  = View.GONE
    tvReconnecting.visibility      = View.GONE
    startWatchdog()
}
