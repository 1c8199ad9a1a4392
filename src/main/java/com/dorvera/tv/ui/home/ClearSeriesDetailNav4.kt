/*
 * Zero-argument callback that resets the activity's series detail view reference to null when
 * invoked.
 */
package com.dorvera.tv.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ClearSeriesDetailNav4(
    private val mainActivity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        mainActivity.seriesDetailView = null
    }
}
