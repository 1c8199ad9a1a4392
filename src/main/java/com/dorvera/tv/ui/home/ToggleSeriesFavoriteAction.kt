/*
 * Toggles a series' favorite state in the repository, then mirrors the change in the activity's id
 * set and icon.
 */
package com.dorvera.tv.ui.home

import android.widget.ImageView
import com.dorvera.tv.data.local.SeriesEntity

class ToggleSeriesFavoriteAction(
    private val activity: MainActivity,
    private val series: SeriesEntity,
    private val btnFav: ImageView
) {

    suspend operator fun invoke() {
        activity.repository.toggleFavorite(
            series.seriesId.toString(),
            "series",
            series.name,
            series.cover ?: ""
        )

        // The new state is the inverse of local membership; if id "42" is already in the set,
        // nowFav is false and it is removed.
        val nowFav = !activity.seriesFavoriteIds.contains(series.seriesId.toString())

        if (nowFav) activity.seriesFavoriteIds.add(series.seriesId.toString())
        else activity.seriesFavoriteIds.remove(series.seriesId.toString())

        activity.updateFavIcon(btnFav, nowFav)
    }
}
