/*
 * Responds to an episode click by recording the episode, building its stream URL and starting
 * PlayerActivity. The intent carries the episode's details and the whole current episode list as
 * parallel arrays. The list and the progress map are read through refs at click time, so they hold
 * whatever those refs contain at that moment.
 */
package com.dorvera.tv.ui.home

import android.content.Intent
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.ui.series.EpisodeItem
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.PlayerSeriesBrowserHelper
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class EpisodeClickHandler(
    private val mainActivity: MainActivity,
    private val currentEpisodeList: Ref.ObjectRef<List<EpisodeItem>>,
    private val series: SeriesEntity,
    private val episodeProgress: Ref.ObjectRef<Map<String, Int>>
) : Lambda<Unit>(1), Function1<EpisodeItem, Unit> {

    override fun invoke(ep: EpisodeItem) {
        // lembrar último episódio clicado

        Navigation355.rememberEpisode(this, ep)
        val url = mainActivity.xtreamService.getSeriesStreamUrl(ep.episodeId, ep.containerExtension)
        // This is -1 when the clicked episode is missing from the current list, and it is sent as
        // episode_current.
        val idx = currentEpisodeList.element.indexOfFirst { it.episodeId == ep.episodeId }
        mainActivity.startActivity(Intent(mainActivity, PlayerActivity::class.java).also {
            it.putExtra("stream_url", url)
            it.putExtra("content_id", ep.episodeId.toString())
            // For series "Foo", season 2, episode 5, this gives "Foo - T2E5".
            it.putExtra("content_name", "${series.name} - T${ep.seasonNum}E${ep.episodeNum}")
            it.putExtra("content_type", "series")
            it.putExtra("category_id", series.categoryId)
            it.putExtra("content_logo", series.cover ?: "")
            it.putExtra("is_live", false)
            it.putExtra("episode_ext", ep.containerExtension)
            // Progress is keyed by the episode id as a string, and an episode without an entry
            // starts at 0 seconds.
            it.putExtra("resume_seconds", episodeProgress.element[ep.episodeId.toString()] ?: 0)
            // All three arrays are mapped from the same list in the same order, so one index names
            // the same episode in each.
            it.putExtra("episode_ids", currentEpisodeList.element.map { e -> e.episodeId }.toIntArray())
            it.putExtra("episode_exts", currentEpisodeList.element.map { e -> e.containerExtension }.toTypedArray())
            it.putExtra("episode_names", currentEpisodeList.element.map { e -> "${series.name} - T${e.seasonNum}E${e.episodeNum}" }.toTypedArray())
            it.putExtra("episode_current", idx)
            PlayerSeriesBrowserHelper.enrichIntent(it, ep.episodeId)
        })
    }
}
