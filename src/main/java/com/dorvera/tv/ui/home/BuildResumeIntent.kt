package com.dorvera.tv.ui.home

import android.content.Intent
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.player.PlayerActivity

/**
 * Player intent for a history entry: the movie or episode stream of its content id, with the
 * extension saved in the history. A non-numeric id or an unknown type gives null, so the caller
 * shows its "No se pudo obtener la URL de reproducción" toast. resume_seconds is added by the caller.
 */
fun buildResumeIntent(activity: MainActivity, item: WatchHistoryItem): Intent? {
    val id = item.contentId.toIntOrNull() ?: return null
    val ext = item.episodeExt ?: "mp4"
    val url = when (item.contentType) {
        "movie" -> activity.xtreamService.getMovieStreamUrl(id, ext)
        "series", "episode" -> activity.xtreamService.getSeriesStreamUrl(id, ext)
        else -> return null
    }
    return Intent(activity, PlayerActivity::class.java).apply {
        putExtra("stream_url", url)
        putExtra("content_id", item.contentId)
        putExtra("content_name", item.contentName)
        putExtra("content_type", if (item.contentType == "movie") "movie" else "series")
        putExtra("content_logo", item.contentLogo ?: "")
        putExtra("is_live", false)
        putExtra("episode_ext", ext)
    }
}
