/*
 * Fills the similar-movies row on a movie's detail screen. It reads up to 600 recent movies from
 * the cache and drops the current movie. It passes the rest to Perf352.similarAsync and suspends
 * until that produces the final list.
 */
package com.dorvera.tv.ui.home

import android.view.View
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.ui.movies.MovieAdapter
import com.dorvera.tv.utils.Perf352
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class SimilarMoviesLoader(
    val activity: MainActivity, val movie: MovieEntity,
    val tvSimTitle: android.widget.TextView, val rvSimilar: androidx.recyclerview.widget.RecyclerView
) {
    suspend operator fun invoke() {
        Perf352.capture(this, 0)
        val all = activity.cacheRepository.getRecentMovies(600)
        val cat = movie.categoryId
        val candidates = all.filter { it.streamId != movie.streamId }
        // The block either returns the list directly or suspends until similarAsync resumes the
        // continuation.
        val others = suspendCoroutineUninterceptedOrReturn<List<MovieEntity>> { c -> Perf352.similarAsync(candidates, c, c) }
        // With an empty result, the title and the list keep their current visibility.
        if (others.isNotEmpty()) {
            tvSimTitle.visibility = View.VISIBLE
            rvSimilar.visibility = View.VISIBLE
            rvSimilar.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
            // The classic profile passes the list to SimilarAdapterM's constructor; otherwise
            // MovieAdapter gets it through submitList.
            if (activity.isClassic()) {
                val simAdapter = SimilarAdapterM(others, ClassicSimilarClickListener(activity))
                rvSimilar.adapter = simAdapter
            } else {
                val simAdapter = MovieAdapter(MovieAdapterClickListener(activity), false)
                rvSimilar.adapter = simAdapter
                simAdapter.submitList(others)
            }
        }
    }
}
