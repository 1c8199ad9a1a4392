/*
 * Retry path with the same guard: reconnects only when no reconnect or switch is running.
 */
package com.dorvera.tv.ui.livetv

fun LiveTVActivity.checkReconnectAfterSetupRetry() {
    if (!isReconnecting && !isSwitching) doReconnect()
}
