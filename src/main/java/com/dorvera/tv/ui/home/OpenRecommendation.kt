/*
 * Fetches a recommendation's content by id from the cache repository and opens its detail screen.
 * Nothing opens if the id finds nothing. Any contentType other than "movie" is looked up as a
 * series.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.model.Recommendation

suspend fun openRecommendation(activity: MainActivity, rec: Recommendation) {
    val repo = activity.cacheRepository
    if (rec.contentType == "movie") {
        val m = repo.getMoviesByIds(listOf(rec.contentId)).firstOrNull() ?: return
        activity.openMovieDetail(m)
    } else {
        val s = repo.getSeriesByIds(listOf(rec.contentId)).firstOrNull() ?: return
        activity.openSeriesDetail(s)
    }
}
