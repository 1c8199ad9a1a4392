/*
 * Stops fullscreen playback, logging any exception from stop instead of rethrowing it.
 */
package com.dorvera.tv.ui.livetv

fun LiveTVActivity.stopFullscreenPlayer() {
    try {
        mediaPlayer.stop()
    } catch (e: Exception) {
        android.util.Log.e("LIVETV", "Error stop fullscreen: ${e.message}")
    }
}
