/*
 * Suspending extension that hands reconnect work directly to doReconnect.
 */
package com.dorvera.tv.ui.player

internal suspend fun PlayerActivity.reconnectWatchdog() {
    doReconnect()
}
