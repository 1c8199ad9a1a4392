/*
 * Passes the activity's current id, type, name, logo and episodeExt to repository.addToHistory.
 */
package com.dorvera.tv.ui.player

class PlayStreamAction(private val activity: PlayerActivity) {
    // Registra el contenido actual en el historial
    suspend operator fun invoke() {
        activity.repository.addToHistory(
            activity.contentId,
            activity.contentType,
            activity.contentName,
            activity.contentLogo,
            0,
            0,
            activity.episodeExt,
        )
    }
}
