/*
 * Switches the home screen between its row list and movie search results as the text changes. An
 * empty query hides search and shows the rows. Any other query shows search and launches a
 * lifecycle-scoped lookup in the cache repository, which fills the activity's movie search
 * adapter.
 */
package com.dorvera.tv.ui.home

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class MovieSearchWatcher(
    private val rvSearch: RecyclerView?,
    private val rvRows: RecyclerView?,
    private val activity: MainActivity,
) : TextWatcher {

    /**
     * Holds the latest search so that a newer keystroke can cancel it.
     */
    private var searchJob: Job? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString().orEmpty()
        if (q.isEmpty()) {
            rvSearch?.visibility = View.GONE
            rvRows?.visibility = View.VISIBLE
        } else {
            rvRows?.visibility = View.GONE
            rvSearch?.visibility = View.VISIBLE
            // Cancelling first stops a slower, older query from submitting stale results after a
            // newer one.
            searchJob?.cancel()
            searchJob = activity.lifecycleScope.launch {
                activity.movieSearchAdapter?.submitList(
                    activity.cacheRepository.searchMovies(q),
                )
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
