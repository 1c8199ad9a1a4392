/*
 * Reopens a watch-history entry. A movie opens its detail screen. A series opens its detail screen
 * when pendingOpenResumeDetail is set, and otherwise plays the episode straight away. Any other
 * content type does nothing.
 */
package com.dorvera.tv.ui.home

import android.content.Intent
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.player.PlayerActivity

internal suspend fun MainActivity.resumeWatchedItem(item: WatchHistoryItem) {
    when (item.contentType) {
        "movie" -> {
            // When the cache has no match, a movie is built from the history entry itself, and a
            // non-numeric id becomes 0.
            val movie = cacheRepository.getMoviesByIds(listOf(item.contentId)).firstOrNull() ?: MovieEntity(item.contentId.toIntOrNull() ?: 0, item.contentName, item.contentLogo, "", "", "mp4", "", "", "", "", 0L)
            pendingOpenResumeDetail = false
            openMovieDetail(movie)
        }
        "series" -> {
            if (pendingOpenResumeDetail) {
                // The series name comes from cutting the stored title at " - T", so "Foo - T2E5"
                // gives "Foo".
                val s = cacheRepository.searchSeries(item.contentName.substringBefore(" - T")).firstOrNull() ?: SeriesEntity(item.contentId.toIntOrNull() ?: 0, item.contentName.substringBefore(" - T"), item.contentLogo, "", "", "", "", "", 0L, 0L)
                pendingOpenResumeDetail = false; openSeriesDetail(s)
            } else {
                // A non-numeric content id ends the call without starting the player.
                val ep = item.contentId.toIntOrNull() ?: return
                val ext = item.episodeExt ?: "mp4"; val url = xtreamService.getSeriesStreamUrl(ep, ext)
                startActivity(Intent(this, PlayerActivity::class.java).apply { putExtra("stream_url", url); putExtra("content_id", item.contentId); putExtra("content_name", item.contentName); putExtra("content_type", "series"); putExtra("content_logo", item.contentLogo ?: ""); putExtra("is_live", false); putExtra("episode_ext", ext); putExtra("resume_seconds", pendingResumeSeconds) })
            }
        }
    }
}
