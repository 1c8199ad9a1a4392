/*
 * Toggles the buffering bar from a LibVLC buffering event, only during stable active playback.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import androidx.annotation.MainThread
import org.videolan.libvlc.MediaPlayer

/** Atualiza visibilidade da barra de buffering. */
class BufferingVisibility(
    private val activity: TvPlayerActivity,
    private val event: MediaPlayer.Event
) {
    @MainThread
    fun run() {
        if (!activity.isPlaybackActiveStable()) return
        // A value of 99.9 shows the bar; 100 hides it.
        activity.progressBuffer.visibility =
            if (event.buffering < 100f) View.VISIBLE else View.GONE
    }
}
