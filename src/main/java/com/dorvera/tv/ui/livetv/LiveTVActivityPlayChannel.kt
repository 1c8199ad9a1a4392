/*
 * Stops the current stream on the IO dispatcher, then plays currentStreamUrl with hardware
 * decoding. It abandons the switch whenever loadToken no longer equals myToken, and clears
 * isSwitching once play starts.
 */
package com.dorvera.tv.ui.livetv

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.videolan.libvlc.Media

suspend fun LiveTVActivity.playChannel(myToken: Int) {
    try {
        withContext(Dispatchers.IO) { stopPreviousPlayer() }
    } catch (e: Exception) {
        android.util.Log.e("LIVETV", "Error stopping previous channel: ${e.message}")
    }
    if (myToken != loadToken) {
        android.util.Log.d("LIVETV", "Switch cancelado — token desactualizado")
        return
    }
    // After the short pause the token and isFinishing are checked again, since a newer switch or a
    // close may have come in meanwhile.
    kotlinx.coroutines.delay(150L)
    if (myToken != loadToken || isFinishing) return

    val media = Media(libVLC, Uri.parse(currentStreamUrl)).apply {
        setHWDecoderEnabled(true, false)
    }
    mediaPlayer.setMedia(media)
    media.release()
    mediaPlayer.play()
    isSwitching = false
}
