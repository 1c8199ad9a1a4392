/*
 * Watchdog entry point, which reconnects without the in-progress checks that the setup paths use.
 */
package com.dorvera.tv.ui.livetv

fun LiveTVActivity.reconnectFromWatchdog() {
    doReconnect()
}
