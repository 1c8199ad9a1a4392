/*
 * Builds the movies tab from the repositories in one suspending pass. After loading favorites,
 * continue-watching and the category list, it gathers the Top 10, recent, favorites and first six
 * category rows into one submission, then appends the remaining categories row by row. Last, it
 * picks up to ten hero movies with artwork and starts their rotation.
 */
package com.dorvera.tv.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.movies.MovieRow
import com.dorvera.tv.utils.Perf352
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Perf352 reaches the activity (scope check, ranking) through its owner's enclosing-instance field,
 * which this extension's own coroutine does not have.
 */
internal class MoviesRankOwner(val `this$0`: MainActivity)

internal suspend fun MainActivity.showMoviesContent9(
    progressMovies: ProgressBar?,
    tvHeroTitle: TextView,
    tvHeroGenre: TextView,
    tvHeroRating: TextView,
    ivHero: ImageView,
) {
        progressMovies?.visibility = View.VISIBLE
        loadMovieFavorites()

        when (val r = repository.getContinueWatching()) {
            is Result.Success -> {
                // A null item list counts as empty; continueWatchingItems is replaced even when
                // nothing survives the filter, but the adapter is told only when a movie remains.
                val movies = r.data.items?.filter { it.contentType == "movie" } ?: emptyList()
                continueWatchingItems = movies
                if (movies.isNotEmpty()) movieRowAdapter?.setContinueWatching(movies)
            }
            else -> {}
        }

        movieCategories = cacheRepository.getMovieCategories()
        movieCategoryAdapter?.submitList(movieCategories)

        val rows = mutableListOf<MovieRow>()

        val recent = cacheRepository.getRecentMovies(600)
        /**
         * Perf352's return value is used directly unless it is the suspension marker, in which
         * case this call waits until c is resumed with the list; only its first ten entries form
         * the Top 10 row.
         */
        val top10 = suspendCoroutineUninterceptedOrReturn<List<MovieEntity>> { c ->
            Perf352.rankAsync(ArrayList(recent), MoviesRankOwner(this), c)
        }.take(10)
        if (top10.isNotEmpty()) {
            rows.add(MovieRow(MovieCategoryEntity("__top10__", "Top 10 películas", -3), top10))
        }

        if (recent.isNotEmpty()) {
            rows.add(MovieRow(MovieCategoryEntity("__recent__", "Recién agregadas", -1), recent.take(24)))
        }

        if (movieFavoriteIds.isNotEmpty()) {
            val favs = cacheRepository.getMoviesByIds(movieFavoriteIds.toList())
            if (favs.isNotEmpty()) rows.add(MovieRow(MovieCategoryEntity("__favorites__", "Mis favoritos", -2), favs.take(15)))
        }

        /**
         * With ten categories, six go out in the single submitRows call and the other four are
         * appended one by one below.
         */
        for (cat in movieCategories.take(6)) {
            val movies = cacheRepository.getMoviesByCategory(cat.categoryId)
            if (movies.isNotEmpty()) rows.add(MovieRow(cat, movies.take(15)))
        }

        // Row 1 visible antes de cargar el resto
        progressMovies?.visibility = View.GONE
        movieRowAdapter?.submitRows(rows)

        for (cat in movieCategories.drop(6)) {
            val movies = cacheRepository.getMoviesByCategory(cat.categoryId)
            if (movies.isNotEmpty()) movieRowAdapter?.addRow(MovieRow(cat, movies.take(15)))
        }

        heroMovies = recent.filter { !it.streamIcon.isNullOrEmpty() }.take(10)
        /**
         * This fallback runs only when no recent movie has a stream icon; the first category's
         * movies are then filtered the same way.
         */
        if (heroMovies.isEmpty() && movieCategories.isNotEmpty()) {
            val all = cacheRepository.getMoviesByCategory(movieCategories.first().categoryId)
            heroMovies = all.filter { !it.streamIcon.isNullOrEmpty() }.take(10)
        }
        if (heroMovies.isNotEmpty()) heroJob = lifecycleScope.launch { rotateHeroMovies(this@showMoviesContent9, tvHeroTitle, tvHeroGenre, tvHeroRating, ivHero) }
}
