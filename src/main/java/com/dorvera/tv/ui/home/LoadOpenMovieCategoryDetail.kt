package com.dorvera.tv.ui.home

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.ui.movies.MovieAdapter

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
    // Writes the shared ref the filter watcher reads. "__continue__" is not special here and goes
    // to category lookup.
    allMovies.element = when (cat.categoryId) {
        "__recent__" -> r.getRecentMovies(100)
        "__favorites__" -> r.getMoviesByIds(activity.movieFavoriteIds.toList())
        else -> r.getMoviesByCategory(cat.categoryId)
    }
    // Hidden before the empty state is set, so an empty result shows.
    progress.visibility = View.GONE
    tvCount.text = "${allMovies.element.size} películas"
    adapter.submitList(allMovies.element)
    layoutEmpty.visibility = if (allMovies.element.isEmpty()) View.VISIBLE else View.GONE
}
