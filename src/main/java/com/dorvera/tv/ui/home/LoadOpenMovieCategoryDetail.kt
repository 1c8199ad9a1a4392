/*
 * Loads the movies for an opened movie-category detail screen into the shared allMovies holder. It
 * then hides the progress bar, shows the count, submits the list and toggles the empty layout.
 * MovieCategoryFilterWatcher filters from the same holder, so typed filters work on whatever list
 * this function last stored.
 */
package com.dorvera.tv.ui.home

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.ui.movies.MovieAdapter

import com.dorvera.tv.utils.Perf352

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

suspend fun loadOpenMovieCategoryDetail(
    allMovies: Ref.ObjectRef<List<MovieEntity>>,
    cat: MovieCategoryEntity,
    activity: MainActivity,
    progress: ProgressBar,
    tvCount: TextView,
    adapter: MovieAdapter,
    layoutEmpty: LinearLayout,
) {
    val r = activity.cacheRepository
    // Only the top-10 category fetches up to 600 recent movies as the pool to rank, and the ranked
    // result is cut to its first ten.
    val recentForTop10 = if (cat.categoryId == "__top10__") ArrayList(r.getRecentMovies(600)) else null
    allMovies.element = when (cat.categoryId) {
        // Ranked as the "Top 10 películas" row is.
        "__top10__" -> suspendCoroutineUninterceptedOrReturn<List<MovieEntity>> { c ->
            Perf352.rankAsync(recentForTop10, MoviesRankOwner(activity), c)
        }.take(10)
        "__recent__" -> r.getRecentMovies(100)
        "__favorites__" -> r.getMoviesByIds(activity.movieFavoriteIds.toList())
        else -> r.getMoviesByCategory(cat.categoryId)
    }
    progress.visibility = View.GONE
    tvCount.text = "${allMovies.element.size} películas"
    adapter.submitList(allMovies.element)
    layoutEmpty.visibility = if (allMovies.element.isEmpty()) View.VISIBLE else View.GONE
}
