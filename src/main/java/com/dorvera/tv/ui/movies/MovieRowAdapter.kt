/*
 * Builds a vertical list of movie rows, optionally led by one continue-watching row, where each
 * row holds its own horizontal RecyclerView. The showContinue flag shifts every position by one,
 * so getItemCount, getItemViewType, rowAt and addRow must agree on it. setContinueWatching and
 * submitRows redraw everything, addRow appends one row, and clicks leave through the constructor
 * callbacks.
 */
package com.dorvera.tv.ui.movies

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.home.ContinueWatchingAdapter
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.History351

class MovieRowAdapter(
    private val onMovieClick: (MovieEntity) -> Unit,
    private val onCategoryClick: (MovieCategoryEntity) -> Unit,
    private val onContinueClick: (WatchHistoryItem) -> Unit = {},
    private val onContinueDelete: (WatchHistoryItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_CONTINUE = 0
        private const val TYPE_ROW      = 1
    }

    private val rows = mutableListOf<MovieRow>()
    private var continueItems: List<WatchHistoryItem> = emptyList()
    // True only while the continue list is non-empty; then position 0 is the continue row and
    // movie rows start at 1.
    private var showContinue = false

    fun setContinueWatching(items: List<WatchHistoryItem>) {
        // The list returned by History351.filterFor becomes the stored list, and an empty result
        // hides the row.
        continueItems = History351.filterFor(this, items)
        showContinue = continueItems.isNotEmpty()
        notifyDataSetChanged()
    }

    fun submitRows(newRows: List<MovieRow>) {
        rows.clear(); rows.addAll(newRows); notifyDataSetChanged()
    }

    /** Appends one row and notifies its insertion, shifted past the continue-watching row if shown. */
    fun addRow(row: MovieRow) {
        rows.add(row)
        // Example: with the continue row shown and three rows after adding, the new row is at
        // adapter position 3; without it, at 2.
        notifyItemInserted(if (showContinue) rows.size else rows.size - 1)
    }

    override fun getItemViewType(position: Int) =
        if (showContinue && position == 0) TYPE_CONTINUE else TYPE_ROW

    override fun getItemCount() = rows.size + (if (showContinue) 1 else 0)
    // With the continue row shown, position 1 maps to rows[0]; position 0 must not reach here
    // then.
    private fun rowAt(position: Int) = rows[if (showContinue) position - 1 else position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        History351.register(parent, this)
        return if (viewType == TYPE_CONTINUE) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_continue_watching_row, parent, false)
            ContinueVH(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_movie_row, parent, false)
            RowVH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContinueVH) {
            // Declared before construction so the delete lambda can call submitList on the same
            // adapter it belongs to.
            var adapter: ContinueWatchingAdapter? = null
            // Deleting drops every item with that contentId; if none remain the continue row is
            // hidden and everything redrawn, otherwise only the inner list is resubmitted, and
            // onContinueDelete runs either way.
            adapter = ContinueWatchingAdapter(
                onClick = { onContinueClick(it) },
                onDelete = { item ->
                    continueItems = continueItems.filter { it.contentId != item.contentId }
                    if (continueItems.isEmpty()) { showContinue = false; notifyDataSetChanged() }
                    else adapter?.submitList(continueItems)
                    onContinueDelete(item)
                }
            )
            holder.rvContinue.layoutManager =
                LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            holder.rvContinue.adapter = adapter
            adapter?.submitList(continueItems)
        } else if (holder is RowVH) {
            val row = rowAt(position)
            holder.tvCategory.text = row.category.categoryName
            holder.btnMore.setOnClickListener { onCategoryClick(row.category) }
            holder.tvCategory.setOnClickListener { onCategoryClick(row.category) }

            // A new inner adapter and layout manager are built on every bind, so a recycled RowVH
            // keeps nothing from its previous row.
            val movieAdapter = MovieAdapter(
                onClick = { onMovieClick(it) },
                false
            )
            holder.rvMovies.layoutManager =
                LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
            holder.rvMovies.adapter = movieAdapter
            // Each bind gives the inner list its own new pool, so rows share no recycled item
            // views.
            holder.rvMovies.setRecycledViewPool(RecyclerView.RecycledViewPool())
            movieAdapter.submitList(row.movies)
            ContentUi351.bindRankRow(holder, row)
        }
    }

    inner class ContinueVH(view: View) : RecyclerView.ViewHolder(view) {
        val rvContinue: RecyclerView = view.findViewById(R.id.rvContinueWatching)
        init { History351.bind(view, "movie", this@MovieRowAdapter) }
    }
    inner class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategory:  TextView    = view.findViewById(R.id.tvRowCategory)
        val btnMore:     ImageView   = view.findViewById(R.id.btnRowMore)
        val rvMovies:    RecyclerView = view.findViewById(R.id.rvRowMovies)
    }
}
