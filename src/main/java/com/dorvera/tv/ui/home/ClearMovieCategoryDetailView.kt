/*
 * Gives a callback that, when invoked, clears the activity's movieCatDetailView reference.
 */
package com.dorvera.tv.ui.home

private class ClearMovieCategoryDetailView(private val act: MainActivity) : () -> Unit {
    override fun invoke() {
        act.movieCatDetailView = null
    }
}
