/*
 * Loads the series for one category, picking the source from the category id, then stores the list
 * in a shared reference and updates the progress bar, count text, adapter and empty-state view.
 * Three special ids select ranked, recent or favorite series, and any other id is a cache lookup
 * by category.
 */
package com.dorvera.tv.ui.home

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.series.SeriesAdapter
import com.dorvera.tv.utils.Perf352
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

class LoadCategorySeriesAction(
    private val allSeries: Ref.ObjectRef<List<SeriesEntity>>,
    private val cat: SeriesCategoryEntity,
    private val activity: MainActivity,
    private val progress: ProgressBar,
    private val tvCount: TextView,
    private val adapter: SeriesAdapter,
    private val layoutEmpty: LinearLayout
) {

    suspend operator fun invoke() {
        // Up to 600 recent series are fetched only for the top-10 category; for every other id
        // this stays null.
        val recentForTop10 = if (cat.categoryId == "__top10__") ArrayList(activity.cacheRepository.getRecentSeries(600)) else null
        val result = when (cat.categoryId) {
            // Ranked as the "Top 10 series" row is; this coroutine (its this$0 is this action) is
            // Perf352's owner.
            "__top10__" -> suspendCoroutineUninterceptedOrReturn<List<SeriesEntity>> { c ->
                Perf352.rankAsync(recentForTop10, c, c)
            }.take(10)
            "__recent__" -> activity.cacheRepository.getRecentSeries(100)
            "__favorites__" -> activity.cacheRepository.getSeriesByIds(activity.seriesFavoriteIds.toList())
            else -> activity.cacheRepository.getSeriesByCategory(cat.categoryId)
        }

        // Stored in the shared reference so that other code holding it sees the loaded list.
        allSeries.element = result

        progress.visibility = android.view.View.GONE
        // An empty result shows "0 series" and makes layoutEmpty visible below.
        tvCount.text = "${allSeries.element.size} series"
        adapter.submitList(allSeries.element)
        layoutEmpty.visibility = if (allSeries.element.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }
}
