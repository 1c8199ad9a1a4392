/*
 * Drives a vertical list whose optional first item is a continue-watching strip and whose other
 * items are category rows, each with its own horizontal series list. While the strip shows, every
 * row position is shifted by one, so the item count, view type, row lookup and insert notification
 * all check showContinue. Both setContinueWatching and submitRows replace state and redraw the
 * whole list. The strip's delete callback trims continueItems in place and hides the strip once it
 * is empty.
 */
package com.dorvera.tv.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.home.ContinueWatchingAdapter
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.History351

class SeriesRowAdapter(
    private val onSeriesClick: (SeriesEntity) -> Unit,
    private val onCategoryClick: (SeriesCategoryEntity) -> Unit,
    private val onContinueClick: (WatchHistoryItem) -> Unit = {},
    private val onContinueDelete: (WatchHistoryItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows = mutableListOf<SeriesRow>()
    private var showContinue = false
    private var continueItems: List<WatchHistoryItem> = emptyList()

    fun setContinueWatching(items: List<WatchHistoryItem>) {
        // The strip shows only if entries remain after History351.filterFor, not merely when items
        // is non-empty.
        continueItems = History351.filterFor(this, items)
        showContinue = continueItems.isNotEmpty()
        notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_CONTINUE = 0
        private const val TYPE_ROW = 1
    }

    fun submitRows(newRows: List<SeriesRow>) {
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }

    fun addRow(row: SeriesRow) {
        rows.add(row)
        // Gives the adapter position of the new row. With the strip shown, three rows put the new
        // one at position 3, because the strip holds 0; without the strip it is at 2.
        notifyItemInserted(if (showContinue) rows.size else rows.size - 1)
    }

    override fun getItemViewType(position: Int): Int =
        if (showContinue && position == 0) TYPE_CONTINUE else TYPE_ROW

    override fun getItemCount(): Int = rows.size + if (showContinue) 1 else 0

    // Maps an adapter position to an index in rows; with the strip shown, position 1 maps to
    // rows[0]. It is only reached for TYPE_ROW, since position 0 would give index -1.
    private fun rowAt(position: Int): SeriesRow =
        rows[if (showContinue) position - 1 else position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        History351.register(parent, this)
        return if (viewType == TYPE_CONTINUE) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_continue_watching_row, parent, false)
            ContinueVH(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_series_row, parent, false)
            RowVH(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContinueVH) {
            // Declared before assignment so that the delete lambda, built inside the constructor
            // call, can reach the adapter it belongs to.
            var ca: ContinueWatchingAdapter? = null
            ca = ContinueWatchingAdapter(
                { onContinueClick(it) },
                { item ->
                    // remove the item locally, then notify the delete callback
                    continueItems = continueItems.filterNot { it.contentId == item.contentId }
                    // Removing the last entry hides the strip and shifts every row position down
                    // by one, so the whole list is refreshed instead of a single item.
                    if (continueItems.isEmpty()) { showContinue = false; notifyDataSetChanged() }
                    else {
                        ca?.submitList(continueItems)
                    }
                    // The caller is told only after local state already reflects the removal.
                    onContinueDelete(item)
                }
            )

            holder.rvContinue.layoutManager =
                LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
            holder.rvContinue.adapter = ca
            ca.submitList(continueItems)
            return
        }
        if (holder !is RowVH) return

        val row = rowAt(position)
        holder.tvCategory.text = row.category.categoryName

        holder.btnMore.setOnClickListener { onCategoryClick(row.category) }
        holder.tvCategory.setOnClickListener { onCategoryClick(row.category) }

        // Every bind builds a new adapter and layout manager for this row's horizontal list.
        val seriesAdapter = SeriesAdapter(onSeriesClick, false)
        holder.rvSeries.layoutManager =
            LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
        holder.rvSeries.adapter = seriesAdapter
        // Binds the filtered list, so the parental filter is applied at bind time.
        seriesAdapter.submitList(row.seriesList)

        ContentUi351.bindRankRow(holder, row)
    }

    inner class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategory: TextView = view.findViewById(R.id.tvSeriesRowCategory)
        val btnMore: ImageView = view.findViewById(R.id.btnSeriesRowMore)
        val rvSeries: RecyclerView = view.findViewById(R.id.rvSeriesRow)
    }

    inner class ContinueVH(view: View) : RecyclerView.ViewHolder(view) {
        val rvContinue: RecyclerView = view.findViewById(R.id.rvContinueWatching)
        /**
         * Runs once when the holder is created, not on each bind.
         */
        init { History351.bind(view, "series", this@SeriesRowAdapter) }
    }
}
