/*
 * Drives a TV search screen bound to an already inflated view. Typing runs a local cache query in
 * a coroutine, and tapping a tab re-runs the last query with a category filter. load must be
 * called first: it wires the tabs, then the text listener, then schedules focus on the input.
 * currentTab and lastQuery are shared by the tab path and the input path. Each search merges the
 * query results into one list and swaps in a fresh grid adapter, and three state handlers switch
 * between the empty, no-results and results panels.
 */
package com.dorvera.tv.ui.tv

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.local.StreamEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * TvSearchFragment
 *
 * Search experience for DORVERA TV.
 * Searches across movies, series and live streams
 * using the local cache.
 *
 * Features:
 *  - Results grid (5 columns)
 *  - Tab filter: All / Movies / Series / Live
 *  - Empty state
 *  - No results state
 */
class TvSearchFragment(
    private val activity       : AppCompatActivity,
    private val view           : View,
    private val cacheRepository: CacheRepository,
    private val onMovieClick   : (MovieEntity)  -> Unit,
    private val onSeriesClick  : (SeriesEntity) -> Unit,
    private val onLiveClick    : (StreamEntity) -> Unit
) {

    /**
     * Each view is looked up on first use, so these ids must exist in the view passed in before
     * load runs.
     */
    private val etSearch    by lazy { view.findViewById<EditText>(R.id.tvSearchInput) }
    private val rvResults   by lazy { view.findViewById<RecyclerView>(R.id.tvSearchResults) }
    private val tvCount     by lazy { view.findViewById<TextView>(R.id.tvSearchResultCount) }
    private val emptyState  by lazy { view.findViewById<View>(R.id.tvSearchEmptyState) }
    private val noResults   by lazy { view.findViewById<View>(R.id.tvSearchNoResults) }
    private val tvNoResultsQ by lazy { view.findViewById<TextView>(R.id.tvSearchNoResultsQuery) }
    private val tabsBar     by lazy { view.findViewById<View>(R.id.tvSearchTabs) }
    private val tabAll      by lazy { view.findViewById<TextView>(R.id.tvSearchTabAll) }
    private val tabMovies   by lazy { view.findViewById<TextView>(R.id.tvSearchTabMovies) }
    private val tabSeries   by lazy { view.findViewById<TextView>(R.id.tvSearchTabSeries) }
    private val tabLive     by lazy { view.findViewById<TextView>(R.id.tvSearchTabLive) }

    /**
     * Holds the running search so that each new query cancels the previous one, and an older,
     * slower query cannot overwrite newer results.
     */
    private var searchJob: Job? = null
    private var currentTab: Int = 0   // 0=All, 1=Movies, 2=Series, 3=Live
    /**
     * Stores every text change, including single characters, so a tab tap can search a one-letter
     * query that typing alone would not.
     */
    private var lastQuery: String = ""

    /**
     * setupTabs runs before any text is stored, so selectTab(0) inside it finds lastQuery empty
     * and starts no search.
     */
    fun load() {
        setupTabs()
        setupSearch()

        // Auto-focus the search input
        view.postDelayed({ etSearch.requestFocus() }, 1600L)
    }

    // ── Tabs ──────────────────────────────────────────────────────
    private fun setupTabs() {
        // The list index is the tab code stored in currentTab and read by performSearch and
        // showResults, so reordering this list changes which filter each tab applies.
        listOf(tabAll, tabMovies, tabSeries, tabLive).forEachIndexed { i, tab ->
            tab.setOnClickListener { selectTab(i) }
            tab.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.05f else 1f)
                    .scaleY(if (hasFocus) 1.05f else 1f)
                    .setDuration(120L).start()
            }
        }
        selectTab(0)
    }

    private fun selectTab(index: Int) {
        currentTab = index
        listOf(tabAll, tabMovies, tabSeries, tabLive).forEachIndexed { i, t ->
            t.setTextColor(
                if (i == index) 0xFFFFFFFF.toInt() else 0xFF3A4060.toInt()
            )
        }
        // Re-run search with new tab filter
        if (lastQuery.isNotEmpty()) performSearch(lastQuery)
    }

    // ── Search input ──────────────────────────────────────────────
    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                lastQuery = q
                // An empty query resets the screen to the empty state. A single character leaves
                // the current screen unchanged. "ab" or anything longer starts a search.
                if (q.isEmpty()) showEmptyState()
                else if (q.length >= 2) performSearch(q)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // ── Perform search ────────────────────────────────────────────
    private fun performSearch(query: String) {
        searchJob?.cancel()
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the view updates after the queries run on the UI thread.
        searchJob = activity.lifecycleScope.launch {

            val allItems = mutableListOf<Any>()

            when (currentTab) {
                // The All tab concatenates movies, then series, then streams, so the grid shows
                // them in that order.
                0 -> {
                    allItems.addAll(cacheRepository.searchMovies(query))
                    allItems.addAll(cacheRepository.searchSeries(query))
                    allItems.addAll(cacheRepository.searchStreams(query))
                }
                1 -> allItems.addAll(cacheRepository.searchMovies(query))
                2 -> allItems.addAll(cacheRepository.searchSeries(query))
                3 -> allItems.addAll(cacheRepository.searchStreams(query))
            }

            // showNoResults does not hide tabsBar, so the tabs stay visible after a search that
            // finds nothing, and the user can switch the filter.
            if (allItems.isEmpty()) {
                showNoResults(query)
            } else {
                showResults(allItems)
                // The count covers every merged item. For example, three movies and two streams
                // show "5 resultados".
                tvCount?.text = "${allItems.size} resultados"
                tvCount?.visibility = View.VISIBLE
                tabsBar?.visibility = View.VISIBLE
            }
        }
    }

    // ── State handlers ────────────────────────────────────────────
    private fun showEmptyState() {
        emptyState.visibility  = View.VISIBLE
        rvResults.visibility   = View.GONE
        noResults.visibility   = View.GONE
        tabsBar?.visibility    = View.GONE
        tvCount?.visibility    = View.GONE
    }

    private fun showNoResults(query: String) {
        emptyState.visibility  = View.GONE
        rvResults.visibility   = View.GONE
        noResults.visibility   = View.VISIBLE
        tvNoResultsQ?.text     = "para \"$query\""
        tvCount?.visibility    = View.GONE
    }

    private fun showResults(items: List<Any>) {
        emptyState.visibility = View.GONE
        noResults.visibility  = View.GONE
        rvResults.visibility  = View.VISIBLE

        // The All tab falls through to MOVIES, so a mixed list is handed to the adapter with that
        // row type.
        val rowType = when (currentTab) {
            1 -> TvRowType.MOVIES
            2 -> TvRowType.SERIES
            3 -> TvRowType.LIVE
            else -> TvRowType.MOVIES
        }

        val adapter = TvCardAdapter(
            items        = items,
            type         = rowType,
            onMovieClick = onMovieClick,
            onSeriesClick = onSeriesClick,
            onLiveClick  = onLiveClick
        )

        // A new five-column layout manager and adapter replace the old ones on every search rather
        // than updating the existing list.
        rvResults.layoutManager = GridLayoutManager(activity, 5)
        rvResults.adapter       = adapter
    }
}
