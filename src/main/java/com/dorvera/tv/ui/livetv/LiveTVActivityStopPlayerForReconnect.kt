package com.dorvera.tv.ui.livetv

/**
 * Unlike stopFullscreenPlayer, an exception from stop reaches the caller here.
 */
fun LiveTVActivity.stopPlayerForReconnect() {
    // NO liberar el surface/textureView
    mediaPlayer.stop()
}
