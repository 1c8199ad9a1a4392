/*
 * Lays out a category's movies as a vertical list of rows, each holding up to six cards, and
 * handles D-pad keys on each card so focus can wrap between rows. The movie list is split once
 * into rows, and each bound row fills its six fixed card slots, hiding the unused slots of a short
 * final row. Key handling needs the attached RecyclerView, kept from attach until detach, to find
 * a neighbouring row's holder and focus one of its cards after the current event. Clicks go to
 * onMovieClick, and pressing up on the first row goes to onFirstRowUp.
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
import com.dorvera.tv.data.local.MovieEntity

/**
 * Muestra las películas de una categoría agrupadas en filas de 6.
 * Las flechas izquierda/derecha se manejan DENTRO de cada card para
 * saltar entre filas.
 */
class TvMovieCatRowAdapter(
    private val movies: List<MovieEntity>,
    private val onMovieClick: (MovieEntity) -> Unit,
    private val onFirstRowUp: () -> Unit   // flecha arriba desde la fila 0
) : RecyclerView.Adapter<TvMovieCatRowAdapter.RowVH>() {

    /**
     * Must match the six card slots in the row layout and the six-entry view lists below; the
     * column checks and the clamp in key handling rely on it.
     */
    private val COLS = 6
    /**
     * Set while attached and cleared on detach; key handling falls back to default focus movement
     * while it is null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * For example, 14 movies give rows of 6, 6 and 2, and an empty list gives no rows; only the
     * last row can hold fewer than six.
     */
    val rows = movies.chunked(COLS)

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        recyclerView = rv
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        super.onDetachedFromRecyclerView(rv)
        recyclerView = null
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

    /**
     * Inner so the key handlers can read rows, COLS, recyclerView and the adapter's callbacks.
     */
    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The four lists are parallel: index i in each is the card, poster, title and rating view
         * of column i.
         */
        private val cards = listOf<LinearLayout>(
            v.findViewById(R.id.tvCatCard0), v.findViewById(R.id.tvCatCard1),
            v.findViewById(R.id.tvCatCard2), v.findViewById(R.id.tvCatCard3),
            v.findViewById(R.id.tvCatCard4), v.findViewById(R.id.tvCatCard5)
        )
        private val images = listOf<ImageView>(
            v.findViewById(R.id.tvCatImg0), v.findViewById(R.id.tvCatImg1),
            v.findViewById(R.id.tvCatImg2), v.findViewById(R.id.tvCatImg3),
            v.findViewById(R.id.tvCatImg4), v.findViewById(R.id.tvCatImg5)
        )
        private val names = listOf<TextView>(
            v.findViewById(R.id.tvCatName0), v.findViewById(R.id.tvCatName1),
            v.findViewById(R.id.tvCatName2), v.findViewById(R.id.tvCatName3),
            v.findViewById(R.id.tvCatName4), v.findViewById(R.id.tvCatName5)
        )
        private val metas = listOf<TextView>(
            v.findViewById(R.id.tvCatMeta0), v.findViewById(R.id.tvCatMeta1),
            v.findViewById(R.id.tvCatMeta2), v.findViewById(R.id.tvCatMeta3),
            v.findViewById(R.id.tvCatMeta4), v.findViewById(R.id.tvCatMeta5)
        )

        fun bind(rowMovies: List<MovieEntity>, rowPosition: Int) {
            val isFirstRow = rowPosition == 0
            val isLastRow  = rowPosition == rows.size - 1

            cards.forEachIndexed { i, card ->
                val movie = rowMovies.getOrNull(i)
                if (movie != null) {
                    card.visibility = View.VISIBLE
                    names[i].text   = movie.name

                    val rating = movie.rating
                    metas[i].text = when {
                        // A null, empty or "0" rating shows nothing, while "7.5" becomes "★ 7.5".
                        rating.isNullOrEmpty() || rating == "0" -> ""
                        else -> "★ $rating"
                    }
                    // Hidden rather than left blank when there is no rating, so it takes no space.
                    metas[i].visibility =
                        if (metas[i].text.isEmpty()) View.GONE else View.VISIBLE

                    images[i].clipToOutline = true
                    Glide.with(card.context).load(movie.streamIcon)
                        .centerCrop()
                        .placeholder(R.drawable.bg_tv_card_image)
                        .into(images[i])

                    // Every listener is set again on each bind because holders are recycled across
                    // rows; the empty-cell branch clears them.
                    card.setOnClickListener { onMovieClick(movie) }

                    // Focus scales the card to 1.08 over 150 ms and raises its elevation from 2 to
                    // 20; losing focus restores both.
                    card.setOnFocusChangeListener { v, hasFocus ->
                        v.animate()
                            .scaleX(if (hasFocus) 1.08f else 1f)
                            .scaleY(if (hasFocus) 1.08f else 1f)
                            .setDuration(150).start()
                        v.elevation = if (hasFocus) 20f else 2f
                    }

                    // ── Navegación con flechas ────────────────────────────
                    card.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                        // Only key-down is acted on, so each press counts once; without an
                        // attached RecyclerView the neighbouring rows can't be looked up, so the
                        // key is left to default handling.
                        val rv = recyclerView ?: return@setOnKeyListener false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                val next = rowMovies.getOrNull(i + 1)
                                // While a movie exists to the right within the six columns,
                                // default focus movement handles it; at column 5 focus jumps to
                                // the next row's first card, and when there is no next row, false
                                // leaves the key to default handling.
                                if (next != null && i < COLS - 1) return@setOnKeyListener false
                                // fin de fila → pasar a fila siguiente
                                val nextPos = rowPosition + 1
                                if (nextPos < rows.size) {
                                    // Posted so the focus change runs after this key event
                                    // finishes; the lookup returns null when that row has no bound
                                    // holder, and then no card takes focus.
                                    rv.post {
                                        rv.findViewHolderForAdapterPosition(nextPos)
                                            ?.itemView
                                            ?.findViewById<LinearLayout>(R.id.tvCatCard0)
                                            ?.requestFocus()
                                    }
                                    return@setOnKeyListener true
                                }
                                false
                            }
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                // Columns 1 to 5 use default left movement; only column 0 wraps to
                                // the previous row.
                                if (i > 0) return@setOnKeyListener false
                                // inicio de fila → pasar a fila anterior (última card con contenido)
                                val prevPos = rowPosition - 1
                                if (prevPos >= 0) {
                                    val prevRow = rows[prevPos]
                                    // Clamped to 0..5; since only the last row can be short, any
                                    // earlier row is full and this gives column 5.
                                    val lastCol = (prevRow.size - 1).coerceIn(0, COLS - 1)
                                    // Card ids in column order, matching the cards list.
                                    val cardIds = listOf(
                                        R.id.tvCatCard0, R.id.tvCatCard1, R.id.tvCatCard2,
                                        R.id.tvCatCard3, R.id.tvCatCard4, R.id.tvCatCard5
                                    )
                                    rv.post {
                                        rv.findViewHolderForAdapterPosition(prevPos)
                                            ?.itemView
                                            ?.findViewById<LinearLayout>(cardIds[lastCol])
                                            ?.requestFocus()
                                    }
                                    return@setOnKeyListener true
                                }
                                false
                            }
                            KeyEvent.KEYCODE_DPAD_UP -> {
                                // Up from the first row is consumed and passed to onFirstRowUp;
                                // from any other row default focus movement goes up.
                                if (isFirstRow) { onFirstRowUp(); return@setOnKeyListener true }
                                false
                            }
                            else -> false
                        }
                    }
                } else {
                    // celda vacía (última fila incompleta)
                    card.visibility = View.INVISIBLE
                    // The empty card stays INVISIBLE so it still holds its slot in the row, and
                    // its listeners are cleared so a recycled holder keeps no handlers from an
                    // earlier movie.
                    card.setOnClickListener(null)
                    card.setOnFocusChangeListener(null)
                    card.setOnKeyListener(null)
                }
            }
        }
    }
}
