/*
 * Click handler bound to one movie that opens that movie's detail through the activity.
 */
package com.dorvera.tv.ui.home

import android.view.View
import com.dorvera.tv.data.local.MovieEntity

class MovieHeroClick(
    private val activity: MainActivity,
    private val movie: MovieEntity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.openMovieDetail(movie)
    }
}
