package com.dorvera.tv.ui.livetv

/**
 * Never actually suspends; playChannel runs it on Dispatchers.IO.
 */
suspend fun LiveTVActivity.stopPreviousPlayer() {
    // Solo detenemos el stream actual sin liberar el surface
    mediaPlayer.stop()
}
