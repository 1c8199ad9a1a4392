/*
 * Seeks to the resume point after a three-second wait, only if playback is stable both before and
 * after.
 */
package com.dorvera.tv.ui.player

import kotlinx.coroutines.delay

class ResumeSeekAction(private val activity: PlayerActivity) {
    suspend operator fun invoke() {
        if (!activity.isPlaybackActiveStable()) return
        delay(3000)
        // se comprueba de nuevo tras la espera
        if (!activity.isPlaybackActiveStable()) return
        // Converts seconds to milliseconds, so 90 becomes 90000; seekDone is true only when the
        // result is non-negative.
        val result = activity.mediaPlayer.setTime(activity.resumeSeconds * 1000L)
        activity.seekDone = result >= 0
    }
}
