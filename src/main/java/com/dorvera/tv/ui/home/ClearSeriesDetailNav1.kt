/*
 * Zero-argument callback that releases the activity's series detail view by setting it to null.
 */
package com.dorvera.tv.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ClearSeriesDetailNav1(
    private val mainActivity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        mainActivity.seriesDetailView = null
    }
}
