/*
 * Two text watchers for series screens. SeriesCategoryFilterWatcher filters an already loaded list
 * in memory on each change. SeriesSearchWatcher switches between the row list and the search
 * results, and starts a search through the activity for each non-empty query.
 */
package com.dorvera.tv.ui.home

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.series.SeriesAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SeriesCategoryFilterWatcher(val allSeries: Ref.ObjectRef<List<SeriesEntity>>, val adapter: SeriesAdapter, val layoutEmpty: LinearLayout, val progress: ProgressBar) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString() ?: ""
        // Case-insensitive substring match on name, so "bre" matches "Breaking Bad"; an empty
        // query shows the whole list.
        val filtered = if (q.isEmpty()) allSeries.element else allSeries.element.filter { it.name.contains(q, ignoreCase = true) }
        adapter.submitList(filtered)
        // The empty state appears only once the progress bar is gone, so a load that is still
        // running doesn't show it.
        layoutEmpty.visibility = if (filtered.isEmpty() && progress.visibility == View.GONE) View.VISIBLE else View.GONE
    }
}

class SeriesSearchWatcher(private val rvSearch: RecyclerView?, private val rvRows: RecyclerView?, private val activity: MainActivity) : TextWatcher {
    private var searchJob: Job? = null
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString() ?: ""
        if (q.isEmpty()) {
            rvSearch?.visibility = View.GONE
            rvRows?.visibility = View.VISIBLE
        } else {
            rvRows?.visibility = View.GONE
            rvSearch?.visibility = View.VISIBLE
            // Each change cancels the previous search job before launching a new one, so the
            // search for an older query is cancelled.
            searchJob?.cancel()
            searchJob = activity.lifecycleScope.launch {
                activity.searchSeriesContent(q)
            }
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
