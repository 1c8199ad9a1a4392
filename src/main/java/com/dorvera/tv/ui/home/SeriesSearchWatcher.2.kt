package com.dorvera.tv.ui.home

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class SeriesSearchWatcher(private val rvSearch: RecyclerView?, private val rvRows: RecyclerView?, private val activity: MainActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString() ?: ""
        // An empty query restores the browse rows; any text shows search results instead.
        if (q.isEmpty()) {
            rvSearch?.visibility = View.GONE
            rvRows?.visibility = View.VISIBLE
        } else {
            rvRows?.visibility = View.GONE
            rvSearch?.visibility = View.VISIBLE
            // Tied to the activity's lifecycle scope, so the search is cancelled when the activity
            // is destroyed.
            activity.lifecycleScope.launch {
                activity.searchSeriesContent(q)
            }
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
