/*
 * After playback starts, hides buffering, resumes VOD at its saved point, then starts the live
 * watchdog or the VOD progress job.
 */
package com.dorvera.tv.ui.tv

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun TvPlayerActivity.setupAfterPlaybackStart() {
    if (!isPlaybackActiveStable()) return
    progressBuffer.visibility = View.GONE

    // Resume a VOD item at its saved position once the stream has settled.
    if (!isLive && resumeSeconds > 0 && !seekDone) {
        // Set before the 3-second wait to block a second seek, and cleared if setTime returns
        // negative; 90 seconds seeks to 90000 ms.
        seekDone = true
        delay(3000)
        val seekOk = mediaPlayer.setTime(resumeSeconds * 1000L) >= 0
        seekDone = seekOk
    }

    if (isLive) {
        isReconnecting = false
        reconnectJob?.cancel()
        progressLive.visibility = View.GONE
        tvReconnecting.visibility = View.GONE
        startWatchdog()
    } else {
        startProgressJob()
    }

    btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
}
