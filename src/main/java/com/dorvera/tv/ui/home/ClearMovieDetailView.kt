/*
 * Callable that sets the activity's movieDetailView to null when invoked.
 */
package com.dorvera.tv.ui.home

class ClearMovieDetailView(val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        activity.movieDetailView = null
    }
}
