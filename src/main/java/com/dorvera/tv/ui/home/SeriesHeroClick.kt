/*
 * Click handler bound to one series that opens that series' detail through the activity.
 */
package com.dorvera.tv.ui.home

import android.view.View
import com.dorvera.tv.data.local.SeriesEntity

class SeriesHeroClick(
    private val activity: MainActivity,
    private val series: SeriesEntity,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.openSeriesDetail(series)
    }
}
