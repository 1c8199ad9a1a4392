/*
 * Shows one series at a time from the activity's hero list in the optional hero views, keeping the
 * position in the activity's shared index.
 */
package com.dorvera.tv.ui.home

import android.widget.ImageView
import android.widget.TextView
import com.dorvera.tv.utils.ContentUi351
import kotlinx.coroutines.delay

// Rotates the hero banner through the activity's series list every 5 seconds.
suspend fun seriesHeroLoop(activity: MainActivity, tvHeroTitle: TextView?, tvHeroGenre: TextView?, tvHeroRating: TextView?, ivHero: ImageView?) {
    while (true) {
        // Modulo wraps the index, so index 7 with 3 series shows entry 1; the list must be
        // non-empty.
        val s = activity.heroSeriesList[activity.heroSeriesIndex % activity.heroSeriesList.size]
        tvHeroTitle?.text = s.name
        tvHeroGenre?.text = s.genre ?: ""
        // A rating of "0" is treated as missing.
        tvHeroRating?.text = if (s.rating.isNullOrEmpty() || s.rating == "0") "" else "★ ${s.rating}"
        
        // Listeners are replaced each pass so a click opens the series currently shown.
        ivHero?.setOnClickListener(SeriesHeroClick(activity, s))
        ivHero?.setOnTouchListener(SeriesHeroTouch(activity))
        ContentUi351.bindSection(activity, ivHero, s, true)

        activity.heroSeriesIndex++
        delay(5000L)
    }
}
