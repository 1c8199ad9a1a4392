/*
 * Toggles a movie favorite in the repository, then flips its id in the activity's movieFavoriteIds
 * set and redraws the icon.
 */
package com.dorvera.tv.ui.home

import android.widget.ImageView
import com.dorvera.tv.data.local.MovieEntity

class FavoriteToggleAction(val activity: MainActivity, val movie: MovieEntity, val btnFav: ImageView) {
    suspend operator fun invoke() {
        activity.repository.toggleFavorite(movie.streamId.toString(), "movie", movie.name, movie.streamIcon ?: "").let { toggleResult ->
            val isNowFav = activity.movieFavoriteIds.contains(movie.streamId.toString())
            // Membership before the toggle decides the new state: a present id is removed and the
            // icon gets false.
            if (isNowFav) activity.movieFavoriteIds.remove(movie.streamId.toString())
            else activity.movieFavoriteIds.add(movie.streamId.toString())
            activity.updateFavIcon(btnFav, !isNowFav)
        }
    }
}
