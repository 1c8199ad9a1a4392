/*
 * Function object that opens the activity's series detail screen for the series it receives.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.local.SeriesEntity

internal class MainActivityShowSeriesContent2(private val activity: MainActivity) : (SeriesEntity) -> Unit {
    override fun invoke(it: SeriesEntity) { activity.openSeriesDetail(it) }
}
