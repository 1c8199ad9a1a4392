/*
 * Drops the activity's series detail view reference by setting it to null.
 */
package com.dorvera.tv.ui.home

class ClearSeriesDetailViewAction(
    private val activity: MainActivity
) {

    operator fun invoke() {
        activity.seriesDetailView = null
    }
}
