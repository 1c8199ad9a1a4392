/*
 * Callable that sets the activity's seriesCatDetailView to null when invoked.
 */
package com.dorvera.tv.ui.home

class ClearSeriesCategoryDetailView(val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.seriesCatDetailView = null
    }
}
