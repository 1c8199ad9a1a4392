/*
 * Renders one TV row of cards from a mixed list of movies, series, live streams, recommendations
 * and watch-history entries, all sharing one layout chosen by the row type. The list passes
 * through History351 when built and on every replacement, and rebind swaps items and type together
 * before notifying. Each CardVH fills its views according to the runtime class of the item, loads
 * the image with Glide and sends clicks to the callback for that class. On focus a card scales up,
 * lifts and shows an accent border, while optional key handlers send DPAD up, and DPAD left on the
 * first card, out of the row.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.utils.History351
import android.graphics.drawable.GradientDrawable

/**
 * Adapter polivalente de cards para as linhas da TV.
 *
 *  - usa um layout por tipo (TOP10/LIVE/CONTINUE ganham seus layouts)
 *  - anima em focus (escala 1.06 + descolamento Z)
 *  - borda colorida (accentColor) ao receber foco
 *  - cantos arredondados via outline
 */
class TvCardAdapter(
    items: List<Any>,
    type: TvRowType,
    private val onMovieClick:          (MovieEntity) -> Unit,
    private val onSeriesClick:         (SeriesEntity) -> Unit,
    private val onLiveClick:           (StreamEntity) -> Unit,
    private val onRecommendationClick: ((Recommendation) -> Unit)? = null,
    private val onContinueClick:       ((WatchHistoryItem) -> Unit)? = null,
    private val accentColor:           Int = 0xFF2563EB.toInt(),
    val onFirstCardLeft:               (() -> Unit)? = null,
    var  onCardUp:                     (() -> Unit)? = null
) : RecyclerView.Adapter<TvCardAdapter.CardVH>() {

    /**
     * The constructor list goes through History351.limitTv with the row type, while the two
     * replacement methods use filterTv instead.
     */
    private var items: List<Any>  = History351.limitTv(items, type) as List<Any>
    private var type:  TvRowType  = type

    /** Substitui a lista inteira e notifica o RecyclerView. */
    fun updateItems(newItems: List<Any>) {
        items = History351.filterTv(this, newItems, type) as List<Any>
        notifyDataSetChanged()
    }

    /**
     * Substitui items E tipo de uma so vez. O tipo precisa ser trocado antes
     * de notifyDataSetChanged pra que getItemViewType retorne o layout certo.
     */
    fun rebind(newItems: List<Any>, newType: TvRowType) {
        // Filtering is given newType directly, because the type field still holds the old value at
        // this point.
        items = History351.filterTv(this, newItems, newType) as List<Any>
        type  = newType
        notifyDataSetChanged()
    }

    /**
     * The count is the size of the processed list, which can differ from the size of the list
     * passed in.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Every position returns the same view type, because a whole row shares one TvRowType, so a
     * rebind to a new type changes every card's layout.
     */
    override fun getItemViewType(position: Int): Int = layoutFor(type)

    private fun layoutFor(t: TvRowType) = when (t) {
        TvRowType.TOP10_MOVIES, TvRowType.TOP10_SERIES -> R.layout.item_tv_card_top10
        TvRowType.LIVE                                  -> R.layout.item_tv_card_live
        TvRowType.CONTINUE                              -> R.layout.item_tv_card_continue
        else                                            -> R.layout.item_tv_card
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardVH {
        History351.register(parent, this)
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return CardVH(v)
    }

    /**
     * The second argument is 1-based for the Top 10 badge, so position 0 shows "1"; the third
     * stays 0-based for the first-card check.
     */
    override fun onBindViewHolder(holder: CardVH, position: Int) {
        holder.bind(items[position], position + 1, position)
    }

    // =========================================================================
    inner class CardVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The poster and name must exist in every card layout; the nullable views below appear
         * only in some layouts and are skipped when absent.
         */
        private val ivPoster    : ImageView = v.findViewById(R.id.tvCardImage)
        private val tvName      : TextView  = v.findViewById(R.id.tvCardName)
        private val tvMeta      : TextView? = v.findViewById(R.id.tvCardMeta)
        private val tvNumber    : TextView? = v.findViewById(R.id.tvTop10Number)
        private val progressBar : View?     = v.findViewById(R.id.tvContinueProgress)

        //bordas coloridas apenas em foco
        private val focusBorder: GradientDrawable = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            // Sizes are in dp: at density 2.0 the corner radius is 20px and the stroke 4px.
            val d = v.resources.displayMetrics.density
            cornerRadius = 10f * d
            setStroke((2 * d).toInt(), accentColor)
            setColor(Color.TRANSPARENT)
        }

        /**
         * The focus listener is set once per holder, because it depends only on the view and not
         * on the bound item.
         */
        init {
            // Cantos arredondados do poster via outline.
            try { ivPoster.clipToOutline = true } catch (_: Exception) {}

            //animacão de focus
            itemView.setOnFocusChangeListener { view, hasFocus ->
                animateFocus(view, hasFocus)
            }
        }

        /**
         * Losing focus reverses every change, resetting scale to 1, Z to 0, the name colour to
         * grey and the border to none.
         */
        private fun animateFocus(view: View, hasFocus: Boolean) {
            val scale = if (hasFocus) 1.06f else 1f
            view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(if (hasFocus) 200L else 160L)
                .setInterpolator(DecelerateInterpolator())
                .start()

            // Z-lift em foco
            view.animate()
                .z(if (hasFocus) 24f else 0f)
                .setDuration(150L)
                .start()

            // Brilho do nome apenas em foco
            tvName.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFB8B8B8.toInt())

            // Borda do foreground apenas em foco
            ivPoster.foreground = if (hasFocus) focusBorder else null
        }

        /**
         * Holders are recycled, so each branch sets the name, meta, image and click listener
         * again, and the key listener is set or cleared every time.
         */
        fun bind(item: Any, displayPosition: Int, adapterPosition: Int) {
            // Numero no canto (Top 10)
            tvNumber?.text = displayPosition.toString()

            when (item) {
                is Recommendation -> {
                    tvName.text = item.contentName
                    val r = item.tmdbRating
                    // A null or non-positive rating hides the meta line; 7.84 shows "★ 7.8", with
                    // the decimal separator taken from the default locale.
                    setMeta(if (r != null && r > 0f) "★ ${"%.1f".format(r)}" else null)
                    // The backdrop is preferred, and the logo is used when the backdrop is null or
                    // empty.
                    val img = if (!item.contentBackdrop.isNullOrEmpty()) item.contentBackdrop else item.contentLogo
                    load(img, centerCrop = true)
                    itemView.setOnClickListener { onRecommendationClick?.invoke(item) }
                }
                is MovieEntity -> {
                    tvName.text = item.name
                    val r = item.rating
                    // Ratings here are strings, and null, empty or "0" hide the meta line.
                    setMeta(if (r != null && r.isNotEmpty() && r != "0") "★ $r" else null)
                    load(item.streamIcon, centerCrop = true)
                    itemView.setOnClickListener { onMovieClick(item) }
                }
                is SeriesEntity -> {
                    tvName.text = item.name
                    val r = item.rating
                    setMeta(if (r != null && r.isNotEmpty() && r != "0") "★ $r" else null)
                    load(item.cover, centerCrop = true)
                    itemView.setOnClickListener { onSeriesClick(item) }
                }
                is StreamEntity -> {
                    tvName.text = item.name
                    setMeta(null)
                    // logos de canais: centerInside
                    load(item.streamIcon, centerCrop = false)
                    itemView.setOnClickListener { onLiveClick(item) }
                }
                is WatchHistoryItem -> {
                    tvName.text = item.contentName
                    // Integer percentage: 1800 of 5400 seconds gives 180000 / 5400 = 33, so "33%
                    // visto"; a zero duration gives 0 instead of dividing by zero.
                    val pct = if (item.durationSeconds > 0)
                        (item.progressSeconds * 100 / item.durationSeconds) else 0
                    setMeta("$pct% visto")
                    progressBar?.let { bar ->
                        // Aguarda layout para definir a largura correta
                        bar.post {
                            // If the bar's parent is not a View there is no width to measure, so
                            // the bar is left unchanged.
                            val container = bar.parent as? View ?: return@post
                            val totalW = container.width
                            // A 300px container at 33% makes the bar 99px wide.
                            bar.layoutParams.width = (totalW * pct) / 100
                            bar.requestLayout()
                        }
                    }
                    load(item.contentLogo, centerCrop = true)
                    itemView.setOnClickListener { onContinueClick?.invoke(item) }
                }
            }

            //navegacao por DPAD
            // - DPAD UP em qualquer card  -> onCardUp
            // - DPAD LEFT no primeiro     -> onFirstCardLeft
            val needsUp   = onCardUp != null
            // Only the card at adapter position 0 handles left, so left on other cards keeps the
            // default focus movement.
            val needsLeft = adapterPosition == 0 && onFirstCardLeft != null
            if (needsUp || needsLeft) {
                // Only ACTION_DOWN is handled; returning true consumes the key so focus does not
                // move, and any other key returns false and keeps its default handling.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            // needsUp is fixed at bind time, but onCardUp is a var read at key
                            // time, so a handler replaced later is still the one that runs.
                            KeyEvent.KEYCODE_DPAD_UP   -> if (needsUp)   { onCardUp?.invoke();         return@setOnKeyListener true }
                            KeyEvent.KEYCODE_DPAD_LEFT -> if (needsLeft) { onFirstCardLeft?.invoke();  return@setOnKeyListener true }
                        }
                    }
                    false
                }
            } else {
                // Clearing the listener keeps a recycled holder from the first position from
                // carrying its left or up handling to another card.
                itemView.setOnKeyListener(null)
            }
        }

        /**
         * Layouts without a meta view ignore this; null or empty text hides the view with GONE, so
         * it takes up no space.
         */
        private fun setMeta(text: String?) {
            if (tvMeta == null) return
            tvMeta.text = text ?: ""
            tvMeta.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * centerCrop fills the frame and crops posters, while centerInside fits channel logos
         * whole; the placeholder shows while the image loads.
         */
        private fun load(url: String?, centerCrop: Boolean) {
            val req = Glide.with(itemView).load(url)
            if (centerCrop) req.centerCrop() else req.centerInside()
            req.placeholder(R.drawable.bg_poster_rounded)
                .into(ivPoster)
        }
    }
}
