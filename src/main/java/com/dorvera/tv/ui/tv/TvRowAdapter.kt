/*
 * Builds the vertical list of TV home rows, each a title above a horizontal grid of cards or
 * category chips. The outer adapter uses each row's TvRowType ordinal as its view type. It
 * inflates a custom hero layout when one is given, and a generic row layout otherwise. RowVH sizes
 * its grid by row type and, for movie and series rows, turns the title into a focusable button
 * when a title callback exists. It then installs or reuses an inner adapter. All inner grids share
 * one recycled view pool, and attachment, submission and binding are also passed to Home356 and
 * History351.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.model.WatchHistoryItem

class TvRowAdapter(
    private val onMovieClick: (MovieEntity) -> Unit,
    private val onSeriesClick: (SeriesEntity) -> Unit,
    private val onLiveClick: (StreamEntity) -> Unit,
    private val onRecommendationClick: ((Recommendation) -> Unit)? = null,
    private val onContinueClick: ((WatchHistoryItem) -> Unit)? = null,
    private val onCategoryClick: ((MovieCategoryEntity) -> Unit)? = null,
    private val onSeriesCategoryClick: ((SeriesCategoryEntity) -> Unit)? = null,
    private val onRowTitleClick: ((TvContentRow) -> Unit)? = null,
    private val onCategorySearch: ((String) -> Unit)? = null,
    private val onFirstCardLeft: ((String) -> Unit)? = null,
    private val accentColor: Int = 0xFF2563EB.toInt(),
    /** Called with the row's adapter position when a card in the row reports UP navigation. */
    private val onRowUp: ((position: Int) -> Unit)? = null,
    private val heroLayoutRes: Int = 0,
    private val onHeroBound: ((View) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaces only the first MOVIE_CATEGORIES row with a new row under a fixed title holding
     * cats, then redraws just that position; if no such row exists, nothing changes.
     */
    fun updateCategoryChips(cats: List<MovieCategoryEntity>) {
        val idx = rows.indexOfFirst { it.type == TvRowType.MOVIE_CATEGORIES }
        if (idx >= 0) {
            val updated = rows.toMutableList()
            updated[idx] = TvContentRow("Categorías", TvRowType.MOVIE_CATEGORIES, cats)
            rows = updated
            notifyItemChanged(idx)
        }
    }

    /**
     * Current row list, reassigned as a whole rather than mutated in place.
     */
    private var rows = listOf<TvContentRow>()
    private var recyclerView: RecyclerView? = null
    /**
     * One pool handed to every row's inner grid, so card views scrolled out of one row can be
     * reused by another.
     */
    private val sharedCardPool = RecyclerView.RecycledViewPool()

    override fun onAttachedToRecyclerView(rv: RecyclerView) { super.onAttachedToRecyclerView(rv); com.dorvera.tv.utils.Home356.attach(this, rv); recyclerView = rv }
    override fun onDetachedFromRecyclerView(rv: RecyclerView) { super.onDetachedFromRecyclerView(rv); recyclerView = null }
    override fun getItemCount(): Int = rows.size
    /**
     * View type is the enum ordinal, so reordering TvRowType changes the type numbers.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Runs on every holder creation, before any layout is inflated.
        com.dorvera.tv.utils.History351.register(parent, this)
        // A HERO row with heroLayoutRes left at 0 falls through and is built as an ordinary RowVH.
        if (viewType == TvRowType.HERO.ordinal && heroLayoutRes != 0) {
            val v = LayoutInflater.from(parent.context).inflate(heroLayoutRes, parent, false)
            return HeroVH(v)
        }
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_row, parent, false)
        return RowVH(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Hero holders get no row data; the hero view is passed to onHeroBound to fill in.
        when (holder) {
            is HeroVH -> onHeroBound?.invoke(holder.itemView)
            is RowVH  -> holder.bind(rows[position], position)
        }
    }

    /**
     * Does not assign rows itself: newRows go through History351.filterRows, and the result is
     * handed with this adapter to Home356.submit.
     */
    fun submitRows(newRows: List<TvContentRow>) { com.dorvera.tv.utils.Home356.submit(this, com.dorvera.tv.utils.History351.filterRows(this, newRows)) }

    inner class HeroVH(v: View) : RecyclerView.ViewHolder(v)

    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        private val titleContainer: View = v.findViewById(R.id.tvRowTitleContainer)
        private val tvTitle: TextView = v.findViewById(R.id.tvRowTitle)
        private val arrow: View = v.findViewById(R.id.tvRowTitleArrow)
        private val rvItems: HorizontalGridView = v.findViewById(R.id.rvRowItems)
        /**
         * Pixels per dp, used to convert the dp sizes below.
         */
        private val density = itemView.resources.displayMetrics.density
        /** Title of the row this holder is currently bound to. */
        private var boundTitle = ""

        init {
            rvItems.setRecycledViewPool(sharedCardPool)
            rvItems.setHasFixedSize(true)
            rvItems.setFocusScrollStrategy(HorizontalGridView.FOCUS_SCROLL_ITEM)
            // 8 dp between cards; at density 2.0 that is 16 px.
            rvItems.setItemSpacing((8 * density).toInt())
        }

        fun bind(row: TvContentRow, rowPosition: Int) {
            tvTitle.text = row.title
            boundTitle = row.title
            // Grid height in dp by row type, e.g. a MOVIES row gets 208 dp, which becomes 416 px
            // at density 2.0.
            val heightDp = when (row.type) {
                TvRowType.TOP10_MOVIES, TvRowType.TOP10_SERIES -> 150
                TvRowType.LIVE -> 170
                TvRowType.CONTINUE -> 182
                TvRowType.MOVIE_CATEGORIES, TvRowType.SERIES_CATEGORIES -> 64
                else -> 208
            }
            rvItems.layoutParams = rvItems.layoutParams.apply { height = (heightDp * density).toInt() }

            // ── Row title as focusable navigation button ────────────────
            val isNavigable = onRowTitleClick != null &&
                row.type in listOf(TvRowType.MOVIES, TvRowType.SERIES)

            // Navigable titles get a different resting color from plain white ones; the focus
            // listener below switches to white while focused.
            tvTitle.setTextColor(if (isNavigable) 0xFFE0E4FF.toInt() else 0xFFFFFFFF.toInt())
            arrow.visibility = if (isNavigable) View.VISIBLE else View.GONE

            if (isNavigable) {
                titleContainer.isFocusable = true
                titleContainer.setOnClickListener { onRowTitleClick?.invoke(row) }
                // Only key-down events are handled, so each press acts once and the matching
                // key-up passes through.
                titleContainer.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                            onRowTitleClick?.invoke(row); true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Moves focus to the first card only if its holder is already laid
                            // out; the key is consumed either way.
                            rvItems.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                titleContainer.setOnFocusChangeListener { _, hasFocus ->
                    arrow.alpha = if (hasFocus) 1f else 0.55f
                    tvTitle.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFE0E4FF.toInt())
                }
            } else {
                // Holders are recycled between rows, so listeners from an earlier navigable row
                // must be cleared here.
                titleContainer.isFocusable = false
                titleContainer.setOnClickListener(null)
                titleContainer.setOnKeyListener(null)
                titleContainer.onFocusChangeListener = null
            }

            // Category rows always get a fresh chip adapter.
            // Card rows rebind an existing TvCardAdapter so its ViewHolders survive.
            when (row.type) {
                TvRowType.MOVIE_CATEGORIES -> {
                    @Suppress("UNCHECKED_CAST")
                    val cats = row.items as? List<MovieCategoryEntity> ?: emptyList()
                    rvItems.adapter = TvMovieCategoryChipAdapter(cats) { cat -> onCategoryClick?.invoke(cat) }
                }
                TvRowType.SERIES_CATEGORIES -> {
                    @Suppress("UNCHECKED_CAST")
                    val cats = row.items as? List<SeriesCategoryEntity> ?: emptyList()
                    rvItems.adapter = TvSeriesCategoryChipAdapter(cats) { cat -> onSeriesCategoryClick?.invoke(cat) }
                }
                else -> {
                    // Captures this bind's rowPosition, so the handler must be refreshed on every
                    // bind; it is null when onRowUp is absent.
                    val upHandler: (() -> Unit)? = onRowUp?.let { cb -> { cb(rowPosition) } }
                    // Re-use the existing TvCardAdapter if there is one.
                    val existing = rvItems.adapter as? TvCardAdapter
                    if (existing != null) {
                        // A reused adapter gets the new up handler because rowPosition may have
                        // changed since it was created.
                        existing.onCardUp = upHandler
                        existing.rebind(row.items, row.type)
                    } else {
                        // Only movie and series rows get a left-key handler. It reads boundTitle
                        // when called rather than when created, so a reused adapter still reports
                        // the currently bound title.
                        val leftKey = if (row.type in listOf(TvRowType.MOVIES, TvRowType.SERIES) && onFirstCardLeft != null)
                            ({ onFirstCardLeft.invoke(boundTitle) }) else null
                        rvItems.adapter = TvCardAdapter(
                            row.items, row.type,
                            onMovieClick, onSeriesClick, onLiveClick, onRecommendationClick, onContinueClick,
                            accentColor, leftKey, upHandler
                        )
                    }
                }
            }
            // Always scroll back to the first position.
            rvItems.scrollToPosition(0)
            // Runs last, after the title, listeners and inner adapter are set, with this holder,
            // the row and the outer adapter.
            com.dorvera.tv.utils.History351.bindTv(this, row, this@TvRowAdapter)
        }
    }
}
