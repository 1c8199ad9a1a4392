package com.dorvera.tv.ui.tv

import androidx.annotation.MainThread
import kotlinx.coroutines.delay

/** Em séries: perto do fim do episódio navega para o próximo; caso contrário, reconecta. */
class SeriesEndCheck(
    private val activity: TvPlayerActivity
) {
    @MainThread
    suspend fun run() {
        if (!activity.isPlaybackActiveStable()) return
        if (activity.contentType == "series") {
            val mp = activity.mediaPlayer
            val pos = mp?.time ?: 0L
            val len = mp?.length ?: 0L
            // The last 15 s count as the end: length 600000 ms means position 585000 or later.
            if (len > 0L && pos >= len - 15_000L) {
                if (activity.episodeIds.isNotEmpty()) {
                    val nextIdx = activity.episodeCurrent + 1
                    if (nextIdx < activity.episodeIds.size) {
                        delay(1500)
                        // A reprodução pode ter parado durante a espera
                        if (!activity.isPlaybackActiveStable()) return
                        activity.navigateEpisode(1)
                    }
                }
            } else {
                // The length is unknown (0) or the position is not near the end, so this
                // reconnects.
                activity.doReconnect()
            }
        }
    }
}
