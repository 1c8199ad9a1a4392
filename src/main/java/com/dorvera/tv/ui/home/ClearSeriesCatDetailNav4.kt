/*
 * Zero-argument callback that clears the activity's series category detail view reference to null.
 */
package com.dorvera.tv.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ClearSeriesCatDetailNav4(
    private val mainActivity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        mainActivity.seriesCatDetailView = null
    }
}
