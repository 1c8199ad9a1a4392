/*
 * Stops the media player ahead of a reconnect attempt.
 */
package com.dorvera.tv.ui.tv

internal fun TvPlayerActivity.stopPlayerForReconnect() {
    mediaPlayer.stop()
}
