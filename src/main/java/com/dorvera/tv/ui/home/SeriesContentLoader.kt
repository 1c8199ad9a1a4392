/*
 * Builds the series home screen. It gathers continue-watching items, categories, recent series and
 * favorites from the activity's repositories and turns them into rows for the activity's series
 * row adapter, then starts a rotating hero banner. The loader keeps no state of its own: it reads
 * and writes fields on MainActivity (seriesCategories, heroSeriesList, seriesHeroJob) and drives
 * the activity's adapters. load must run in a coroutine, because several repository calls and the
 * ranking step suspend.
 */
package com.dorvera.tv.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.series.SeriesRow
import com.dorvera.tv.utils.Perf352
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class SeriesContentLoader(
    private val progress: ProgressBar?,
    private val activity: MainActivity,
    private val tvHeroTitle: TextView,
    private val tvHeroGenre: TextView,
    private val tvHeroRating: TextView,
    private val ivHero: ImageView,
) {

    suspend fun load() {
        Perf352.capture(this, 0)
        progress?.visibility = View.VISIBLE

        // This runs before seriesFavoriteIds is read further down for the favorites row.
        activity.loadSeriesFavorites()

        // Continue watching series
        val res = activity.repository.getContinueWatching()
        // If the result fails or no series items remain after filtering, setContinueWatching is
        // never called, so the adapter keeps whatever it had before.
        if (res is Result.Success) {
            val seriesItems = res.data.items?.filter {
                it.contentType == "series"
            } ?: emptyList()
            if (seriesItems.isNotEmpty()) {
                activity.seriesRowAdapter?.setContinueWatching(seriesItems)
            }
        }

        activity.seriesCategories = activity.cacheRepository.getSeriesCategories()
        activity.seriesCategoryAdapter?.submitList(activity.seriesCategories)

        val rows = mutableListOf<SeriesRow>()
        // Up to 600 recent series feed the Top 10 ranking, the recently added row and the hero
        // list.
        val recentSeries = activity.cacheRepository.getRecentSeries(600)
        // The block either returns the ranked list at once or returns the suspension marker, in
        // which case the coroutine waits until c is resumed with the list. Only the first 10
        // entries are kept.
        val top10 = suspendCoroutineUninterceptedOrReturn<List<SeriesEntity>> { c ->
            // The coroutine is the owner: Perf352 reaches the activity through its this$0 (this loader).
            Perf352.rankAsync(ArrayList(recentSeries), c, c)
        }.take(10)

        // Rows are added in a fixed order: Top 10, then recently added, then favorites, then
        // categories. Each built-in row uses a synthetic category id and a negative parentId.
        if (top10.isNotEmpty()) {
            rows.add(
                SeriesRow(
                    category = SeriesCategoryEntity(
                        categoryId = "__top10__",
                        categoryName = "Top 10 series",
                        parentId = -3,
                    ),
                    seriesList = top10,
                ),
            )
        }

        if (recentSeries.isNotEmpty()) {
            rows.add(
                SeriesRow(
                    category = SeriesCategoryEntity(
                        categoryId = "__recent__",
                        categoryName = "Recién agregadas",
                        parentId = -1,
                    ),
                    seriesList = recentSeries.take(24),
                ),
            )
        }

        if (activity.seriesFavoriteIds.isNotEmpty()) {
            val favoriteSeries = activity.cacheRepository.getSeriesByIds(activity.seriesFavoriteIds.toList())
            if (favoriteSeries.isNotEmpty()) {
                rows.add(
                    SeriesRow(
                        category = SeriesCategoryEntity(
                            categoryId = "__favorites__",
                            categoryName = "Mis favoritos",
                            parentId = -2,
                        ),
                        seriesList = favoriteSeries.take(15),
                    ),
                )
            }
        }

        // Preload series rows per category
        for (cat in activity.seriesCategories.take(6)) {
            val series = activity.cacheRepository.getSeriesByCategory(cat.categoryId)
            if (series.isNotEmpty()) {
                rows.add(SeriesRow(cat, series.take(15)))
            }
        }
        // The spinner is hidden and the first batch is submitted once the built-in rows and the
        // first six categories are ready. With nine categories, six arrive in this batch and the
        // other three are appended one at a time by addRow below.
        progress?.visibility = View.GONE
        activity.seriesRowAdapter?.submitRows(rows)

        // Add remaining rows lazily
        for (cat in activity.seriesCategories.drop(6)) {
            val series = activity.cacheRepository.getSeriesByCategory(cat.categoryId)
            if (series.isNotEmpty()) {
                activity.seriesRowAdapter?.addRow(SeriesRow(cat, series.take(15)))
            }
        }

        // Hero candidates are the first 10 recent series that have a non-empty cover. If none
        // qualify, the first category's series are filtered the same way.
        activity.heroSeriesList = recentSeries.filter { !it.cover.isNullOrEmpty() }.take(10)
        if (activity.heroSeriesList.isEmpty() && activity.seriesCategories.isNotEmpty()) {
            val first = activity.cacheRepository.getSeriesByCategory(activity.seriesCategories.first().categoryId)
            activity.heroSeriesList = first.filter { !it.cover.isNullOrEmpty() }.take(10)
        }

        // The loop starts only when there is at least one hero candidate, and its job is kept on
        // the activity in seriesHeroJob.
        if (activity.heroSeriesList.isNotEmpty()) {
            activity.seriesHeroJob = activity.lifecycleScope.launch {
                seriesHeroLoop(activity, tvHeroTitle, tvHeroGenre, tvHeroRating, ivHero)
            }
        }
    }
}
