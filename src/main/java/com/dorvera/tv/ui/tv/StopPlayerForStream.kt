/*
 * Stops the media player, and playStream calls it on Dispatchers.IO.
 */
package com.dorvera.tv.ui.tv

internal fun TvPlayerActivity.stopPlayerForStream() {
    mediaPlayer.stop()
}
