/*
 * Shows series as a grid in which each RecyclerView item is one row of up to six cards, built by
 * chunking the list into rows of COLS. Binding fills each card slot from the row's series or hides
 * it when the row is short. The adapter keeps the RecyclerView it is attached to, so card key
 * handlers can move focus between rows. Right at the end of a row goes to the next row's first
 * card, left on the first card goes to the previous row's last card, and up on the first row calls
 * onFirstRowUp.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesEntity

/**
 * Adaptador para categorías de series en la grilla 6×N.
 */
class TvSeriesCatRowAdapter(
    private val series: List<SeriesEntity>,
    private val onSeriesClick: (SeriesEntity) -> Unit,
    private val onFirstRowUp: () -> Unit
) : RecyclerView.Adapter<TvSeriesCatRowAdapter.RowVH>() {

    private val COLS = 6
    /**
     * chunked keeps order and leaves only the final row short. For example, 14 series give rows of
     * 6, 6 and 2.
     */
    val rows: List<List<SeriesEntity>> = series.chunked(COLS)
    /**
     * This is set on attach and cleared on detach. While it is null, the card key handlers return
     * false and leave navigation to the default focus search.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv); recyclerView = rv
    }
    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        super.onDetachedFromRecyclerView(rv); recyclerView = null
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_movie_cat_row, parent, false)
        return RowVH(v)
    }

    override fun onBindViewHolder(holder: RowVH, position: Int) {
        holder.bind(rows[position], position)
    }

    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * These four lists are indexed in parallel by column 0 to 5, so index i in each refers to
         * the same card.
         */
        private val cards  = listOf(
            v.findViewById<LinearLayout>(R.id.tvCatCard0), v.findViewById(R.id.tvCatCard1),
            v.findViewById(R.id.tvCatCard2), v.findViewById(R.id.tvCatCard3),
            v.findViewById(R.id.tvCatCard4), v.findViewById(R.id.tvCatCard5)
        )
        private val images = listOf(
            v.findViewById<ImageView>(R.id.tvCatImg0), v.findViewById(R.id.tvCatImg1),
            v.findViewById(R.id.tvCatImg2), v.findViewById(R.id.tvCatImg3),
            v.findViewById(R.id.tvCatImg4), v.findViewById(R.id.tvCatImg5)
        )
        private val names  = listOf(
            v.findViewById<TextView>(R.id.tvCatName0), v.findViewById(R.id.tvCatName1),
            v.findViewById(R.id.tvCatName2), v.findViewById(R.id.tvCatName3),
            v.findViewById(R.id.tvCatName4), v.findViewById(R.id.tvCatName5)
        )
        private val metas  = listOf(
            v.findViewById<TextView>(R.id.tvCatMeta0), v.findViewById(R.id.tvCatMeta1),
            v.findViewById(R.id.tvCatMeta2), v.findViewById(R.id.tvCatMeta3),
            v.findViewById(R.id.tvCatMeta4), v.findViewById(R.id.tvCatMeta5)
        )

        fun bind(rowSeries: List<SeriesEntity>, rowPosition: Int) {
            val isFirstRow = rowPosition == 0
            // This matches the order of cards and is used to find a card by column inside another
            // row's item view.
            val cardIds = listOf(R.id.tvCatCard0, R.id.tvCatCard1, R.id.tvCatCard2,
                                 R.id.tvCatCard3, R.id.tvCatCard4, R.id.tvCatCard5)

            cards.forEachIndexed { i, card ->
                val s = rowSeries.getOrNull(i)
                if (s != null) {
                    card.visibility = View.VISIBLE
                    names[i].text = s.name
                    // A null, empty or "0" rating gives an empty string, which hides the meta
                    // line. For example, "7.5" becomes "★ 7.5".
                    val rating = s.rating?.let { if (it.isNotEmpty() && it != "0") "★ $it" else "" } ?: ""
                    metas[i].text       = rating
                    metas[i].visibility = if (rating.isEmpty()) View.GONE else View.VISIBLE
                    images[i].clipToOutline = true
                    Glide.with(card.context).load(s.cover).centerCrop()
                        .placeholder(R.drawable.bg_tv_card_image).into(images[i])
                    card.setOnClickListener { onSeriesClick(s) }
                    card.setOnFocusChangeListener { v, hasFocus ->
                        v.animate().scaleX(if (hasFocus) 1.08f else 1.0f)
                            .scaleY(if (hasFocus) 1.08f else 1.0f).setDuration(150).start()
                        // Raising elevation draws the focused card, scaled to 1.08, above its
                        // neighbours.
                        v.elevation = if (hasFocus) 20f else 2f
                    }
                    card.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        val rv = recyclerView ?: return@setOnKeyListener false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                when {
                                    // If a filled card exists to the right, returning false lets
                                    // the default focus search move there. Otherwise the handler
                                    // wraps to the next row if there is one. For example, with 14
                                    // series, column 1 of row 2 has no next row and returns false.
                                    i != COLS - 1 && rowSeries.getOrNull(i + 1) != null -> { false }
                                    rowPosition + 1 < rows.size -> {
                                        // post defers the lookup until after this key event. If
                                        // the target row has no bound view holder, the chain of ?.
                                        // calls ends without requesting focus, but the key is
                                        // still consumed.
                                        rv.post { rv.findViewHolderForAdapterPosition(rowPosition + 1)
                                            ?.itemView?.findViewById<LinearLayout>(R.id.tvCatCard0)?.requestFocus() }
                                        true
                                    }
                                    else -> false
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                if (i == 0 && rowPosition - 1 >= 0) {
                                    val prevRow = rows[rowPosition - 1]
                                    // Only the last chunk can be short, so any previous row is
                                    // full and lastIdx comes out as 5. coerceIn keeps it within
                                    // the cardIds range.
                                    val lastIdx = (prevRow.size - 1).coerceIn(0, COLS - 1)
                                    rv.post { rv.findViewHolderForAdapterPosition(rowPosition - 1)
                                        ?.itemView?.findViewById<LinearLayout>(cardIds[lastIdx])?.requestFocus() }
                                    true
                                } else false
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                // Up is consumed only on row 0. On other rows it returns false, so
                                // default focus search moves to the row above.
                                if (isFirstRow) { onFirstRowUp(); true } else false
                            }
                            else -> false
                        }
                    }
                } else {
                    // INVISIBLE keeps the slot's space, so a short last row stays aligned with the
                    // columns above. The listeners are cleared because this recycled holder may
                    // still carry handlers for a series bound earlier.
                    card.visibility = View.INVISIBLE
                    card.setOnClickListener(null); card.setOnFocusChangeListener(null); card.setOnKeyListener(null)
                }
            }
        }
    }
}
