package com.dorvera.tv.ui.tv

import androidx.annotation.MainThread

/** Mostra o ícone de play no botão play/pause. */
class PlayPauseIcon(
    private val activity: TvPlayerActivity
) {
    @MainThread
    fun run() {
        // Ignored unless isPlaybackActiveStable(), so the icon keeps its current image.
        if (!activity.isPlaybackActiveStable()) return
        activity.btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
    }
}
