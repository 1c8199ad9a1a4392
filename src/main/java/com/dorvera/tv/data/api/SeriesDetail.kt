package com.dorvera.tv.data.api

import com.dorvera.tv.ui.series.EpisodeItem

/**
 * Seasons of a series in display order, and each season's episodes.
 */
data class SeriesDetail(
    val seasons: List<Int>,
    val episodesBySeason: Map<Int, List<EpisodeItem>>
)
