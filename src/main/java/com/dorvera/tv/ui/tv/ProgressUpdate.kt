/*
 * Refreshes playback progress through the activity, skipping the update unless playback is stably
 * active.
 */
package com.dorvera.tv.ui.tv

import androidx.annotation.MainThread

/** Atualiza o progresso da reprodução. */
class ProgressUpdate(
    private val activity: TvPlayerActivity
) {
    @MainThread
    fun run() {
        if (!activity.isPlaybackActiveStable()) return
        activity.updateProgress()
    }
}
