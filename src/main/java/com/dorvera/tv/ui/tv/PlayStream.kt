/*
 * Switches the player to a new URL by stopping current playback on the IO dispatcher, then
 * starting the new media only while the request's token still matches loadToken.
 */
package com.dorvera.tv.ui.tv

import android.net.Uri
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.videolan.libvlc.Media

internal suspend fun TvPlayerActivity.playStream(myToken: Int, url: String) {
    try {
        withContext(Dispatchers.IO) {
            stopPlayerForStream()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still ends, while other stop errors are only
        // logged.
        if (e is CancellationException) throw e
        Log.e("TVPLAYER", "Error en stop(): ${e.message}")
    }

    // A newer load request has superseded this one.
    if (myToken != loadToken) return

    delay(150)

    // Checked again after the 150 ms pause because a newer load may begin meanwhile.
    if (myToken != loadToken || isFinishing) return
    if (!isPlaybackActiveStable()) return

    val media = Media(libVLC, Uri.parse(url)).apply {
        setHWDecoderEnabled(true, false)
    }
    mediaPlayer.media = media
    media.release()
    mediaPlayer.play()
    isSwitching = false
}
