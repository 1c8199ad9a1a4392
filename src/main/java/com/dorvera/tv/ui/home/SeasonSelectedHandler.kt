/*
 * Handles a season choice by replacing the shared episode list with that season's episodes and
 * resubmitting it to the adapter.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.api.SeriesDetail
import com.dorvera.tv.ui.series.EpisodeAdapter
import com.dorvera.tv.ui.series.EpisodeItem
import kotlin.jvm.internal.Ref

class SeasonSelectedHandler(
    private val currentEpisodeList: Ref.ObjectRef<List<EpisodeItem>>,
    private val sd: SeriesDetail,
    private val episodeAdapter: EpisodeAdapter
) : (Int) -> Unit {

    override fun invoke(season: Int) {
        // A season missing from the map gives an empty list.
        currentEpisodeList.element = sd.episodesBySeason[season] ?: emptyList()
        episodeAdapter.submitEpisodes(currentEpisodeList.element)
    }
}
