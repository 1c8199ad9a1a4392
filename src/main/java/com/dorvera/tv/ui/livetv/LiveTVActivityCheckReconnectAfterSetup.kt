/*
 * Calls doReconnect unless a reconnect or channel switch is already in progress.
 */
package com.dorvera.tv.ui.livetv

fun LiveTVActivity.checkReconnectAfterSetup() {
    if (!isReconnecting && !isSwitching) doReconnect()
}
