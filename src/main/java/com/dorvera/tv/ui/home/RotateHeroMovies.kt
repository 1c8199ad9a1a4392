/*
 * Runs an endless coroutine loop that shows each hero movie in turn, rebinding the banner's click
 * and touch handlers for each one.
 */
package com.dorvera.tv.ui.home

import android.widget.ImageView
import android.widget.TextView

import com.dorvera.tv.utils.ContentUi351

import kotlinx.coroutines.delay

// Cycles the hero banner through the activity's hero movies every five seconds.
suspend fun rotateHeroMovies(
    activity: MainActivity,
    tvHeroTitle: TextView?,
    tvHeroGenre: TextView?,
    tvHeroRating: TextView?,
    ivHero: ImageView?,
) {
    // The loop ends only when the coroutine is cancelled, which delay checks.
    while (true) {
        // The ever-growing index wraps by modulo, so index 7 with 3 movies shows entry 1.
        // heroMovies must not be empty here.
        val m = activity.heroMovies[activity.heroMoviesIndex % activity.heroMovies.size]
        tvHeroTitle?.text = m.name
        tvHeroGenre?.text = m.genre.orEmpty()
        tvHeroRating?.text = if (!m.rating.isNullOrEmpty() && m.rating != "0") "★ ${m.rating}" else ""
        ivHero?.setOnClickListener(MovieHeroClick(activity, m))
        ivHero?.setOnTouchListener(MovieHeroTouch(activity))
        ContentUi351.bindSection(activity, ivHero, m, false)
        activity.heroMoviesIndex++
        delay(5000)
    }
}
