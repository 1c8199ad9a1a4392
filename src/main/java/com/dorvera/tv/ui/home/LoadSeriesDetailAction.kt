/*
 * Fetches a series' detail and fills the episode list with its first season, then sets up a
 * horizontal season list whose selection swaps the episodes. The episode list lives in a shared
 * reference that the season handler also updates.
 */
package com.dorvera.tv.ui.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.series.EpisodeAdapter
import com.dorvera.tv.ui.series.EpisodeItem
import com.dorvera.tv.ui.series.SeasonAdapter
import com.dorvera.tv.utils.PlayerSeriesBrowserHelper
import kotlin.jvm.internal.Ref

class LoadSeriesDetailAction(
    private val activity: MainActivity,
    private val series: SeriesEntity,
    private val currentEpisodeList: Ref.ObjectRef<List<EpisodeItem>>,
    private val episodeAdapter: EpisodeAdapter,
    private val rvSeasons: RecyclerView
) {

    suspend operator fun invoke() {
        val sd = activity.xtreamService.getSeriesDetail(series.seriesId)

        // A null detail or one with no seasons leaves the episode and season lists unchanged.
        if (sd != null && sd.seasons.isNotEmpty()) {
            PlayerSeriesBrowserHelper.rememberSeriesDetail(sd)

            // A first season with no entry in episodesBySeason gives an empty episode list.
            currentEpisodeList.element = sd.episodesBySeason[sd.seasons.first()] ?: emptyList()
            episodeAdapter.submitEpisodes(currentEpisodeList.element)

            PlayerSeriesBrowserHelper.setupMobileSeriesDetail(
                activity,
                null
            )

            // The handler gets the same reference and adapter, so choosing a season replaces what
            // was loaded here.
            val seasonAdapter = SeasonAdapter(
                sd.seasons,
                SeasonSelectedHandler(
                    currentEpisodeList = currentEpisodeList,
                    sd = sd,
                    episodeAdapter = episodeAdapter
                )
            )

            rvSeasons.layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            rvSeasons.adapter = seasonAdapter
        }
    }
}
