/*
 * Fills a horizontal row of series similar to the one shown. It asks the cache repository for
 * recent series, passing 600, and lets Perf352 choose the similar ones from that pool. The title
 * and list become visible only when that choice is non-empty. Tapping an entry opens its series
 * detail through the activity.
 */
package com.dorvera.tv.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.series.SeriesAdapter
import com.dorvera.tv.utils.Perf352
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun loadSimilarSeries(
    activity: MainActivity,
    series: SeriesEntity,
    title: TextView,
    list: RecyclerView
) {
    // Returns without touching either view when the activity has no cache repository.
    val repo = activity.cacheRepository ?: return
    val catId = series.categoryId
    val pool = repo.getRecentSeries(600)
    // The running coroutine is handed over both as owner and as continuation.
    val result = suspendCoroutineUninterceptedOrReturn<List<SeriesEntity>> { cont ->
        Perf352.similarAsync(pool, cont, cont)
    }
    val similar = ArrayList(result)
    // An empty result leaves the title and list exactly as they were.
    if (similar.isEmpty()) return
    title.visibility = View.VISIBLE
    title.text = "Series similares"
    list.visibility = View.VISIBLE
    list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    val adapter = SeriesAdapter({ activity.openSeriesDetail(it) }, false)
    list.adapter = adapter
    adapter.submitList(similar)
}
