/*
 * Loads the series or movie list for a classic-grid category from the activity's cacheRepository
 * and stores it on the activity. It then shows the count and submits that same stored list to the
 * matching adapter. The ids "__favorites__", "__continue__" and "__recent__" select favorites,
 * continue-watching or up to 100 recent items, and any other id is loaded as a category.
 */
package com.dorvera.tv.ui.home

import android.widget.TextView

import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.movies.MovieAdapter
import com.dorvera.tv.ui.series.SeriesAdapter

suspend fun loadClassicGridContent(
    isSeries: Boolean,
    activity: MainActivity,
    cat: ClassicCatItemM,
    count: TextView,
    seriesAdapter: SeriesAdapter,
    movieAdapter: MovieAdapter,
) {
    if (isSeries) {
        val r = activity.cacheRepository
        val list = when (cat.id) {
            "__favorites__" -> r.getSeriesByIds(activity.seriesFavoriteIds.toList())
            "__continue__" -> {
                // Resolve each saved series name, preferring an exact (case-insensitive) name match.
                val byName = activity.classicContinueSeriesNames
                val out = ArrayList<SeriesEntity>()
                for (name in byName) {
                    val hits = r.searchSeries(name)
                    val exact = hits.firstOrNull { it.name.trim().equals(name, ignoreCase = true) }
                    // A name with no search hits is skipped, so the list can be shorter than the
                    // saved names.
                    val pick = exact ?: hits.firstOrNull()
                    if (pick != null) out.add(pick)
                }
                // Different names can resolve to the same series, so distinctBy keeps only the
                // first entry for each seriesId.
                out.distinctBy { it.seriesId }
            }
            "__recent__" -> r.getRecentSeries(100)
            else -> r.getSeriesByCategory(cat.id)
        }
        activity.classicSeries = list
        count.text = "${activity.classicSeries.size} series"
        seriesAdapter.submitList(activity.classicSeries)
    } else {
        val r = activity.cacheRepository
        val list = when (cat.id) {
            "__favorites__" -> r.getMoviesByIds(activity.movieFavoriteIds.toList())
            "__continue__" -> r.getMoviesByIds(activity.classicContinueMovieIds)
            "__recent__" -> r.getRecentMovies(100)
            else -> r.getMoviesByCategory(cat.id)
        }
        activity.classicMovies = list
        count.text = "${activity.classicMovies.size} películas"
        movieAdapter.submitList(activity.classicMovies)
    }
}
