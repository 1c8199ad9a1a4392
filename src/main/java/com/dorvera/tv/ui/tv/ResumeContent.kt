/*
 * Turns a watch-history entry into navigation. A movie opens its detail screen, using the cached
 * movie or, if none is cached, an entity built from the history entry. A series entry searches the
 * cache by the series name taken from the entry's label and opens the series detail at that
 * episode. If no series matches, the player starts directly with a built stream URL.
 */
package com.dorvera.tv.ui.tv

import android.content.Intent

import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.model.WatchHistoryItem

/** Abre la ficha de película o serie (o reproduce el episodio) según el tipo de contenido del historial. */
internal suspend fun TvMainActivity.resumeContentBody(item: WatchHistoryItem) {
    when (item.contentType) {
        "movie" -> {
            val movieId = item.contentId
            val movies = cacheRepository.getMoviesByIds(listOf(movieId))
            val movie = movies.firstOrNull() ?: MovieEntity(
                movieId.toIntOrNull() ?: 0,
                item.contentName,
                item.contentLogo,
                "",
                "",
                "mp4",
                "",
                "Sinopsis no disponible para este título.",
                "",
                "",
                0L
            )
            TvMovieDetailActivity.start(this, movie)
        }
        "series" -> {
            // Para series: reproducir episodio directamente o abrir TvSeriesDetailActivity
            val episodeId = item.contentId.toIntOrNull() ?: return
            // For "Show - T2 E5" this gives "Show"; without " - T" the whole name is used.
            val seriesName = item.contentName.substringBefore(" - T")
            val allSeries = cacheRepository.searchSeries(seriesName)
            // The first search hit is taken, so a partial name match can win.
            val seriesEntity = allSeries.firstOrNull()
            if (seriesEntity != null) {
                TvSeriesDetailActivity.start(this, seriesEntity, episodeId)
            } else {
                // Reproducir directamente si no encontramos la serie
                val ext = item.episodeExt ?: "mp4"
                val url = xtreamService.getSeriesStreamUrl(episodeId, ext)
                startActivity(Intent(this, TvPlayerActivity::class.java).apply {
                    putExtra("stream_url",  url)
                    putExtra("content_id",  item.contentId)
                    putExtra("content_name", item.contentName)
                    putExtra("is_live",     false)
                    // The resume position comes from the activity's pendingResumeSeconds, not from
                    // the history item.
                    putExtra("resume_seconds", pendingResumeSeconds)
                    putExtra("content_type", "series")
                    putExtra("content_logo", item.contentLogo)
                })
            }
        }
    }
}
