package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity

/**
 * Grilla de pósters de las categorías (películas o series, item_tv_cat_poster).
 * [columns] debe coincidir con setNumColumns del grid: la primera fila es la que manda a
 * [onLeftEdge] (el buscador que está encima) al pulsar DPAD UP.
 */
class TvCatGridAdapter(
    private var items: List<Any>,
    private val accentColor: Int,
    private val columns: Int,
    private val onLeftEdge: (() -> Unit)? = null,
    private val onClick: (Any) -> Unit
) : RecyclerView.Adapter<TvCatGridAdapter.VH>() {

    /** Ancho de cada póster en px, calculado por el llamador tras el layout; 0 = alto del layout. */
    var posterW: Int = 0
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    fun update(newItems: List<Any>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_cat_poster, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position], position)

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val ivPoster: ImageView = v.findViewById(R.id.tvCardImage)
        private val tvName: TextView = v.findViewById(R.id.tvCardName)
        private val tvMeta: TextView? = v.findViewById(R.id.tvCardMeta)

        private val focusBorder = GradientDrawable().apply {
            val d = v.resources.displayMetrics.density
            cornerRadius = 10f * d
            setStroke((2 * d).toInt(), accentColor)
            setColor(Color.TRANSPARENT)
        }

        init {
            try { ivPoster.clipToOutline = true } catch (_: Exception) {}
            itemView.setOnFocusChangeListener { view, hasFocus ->
                val scale = if (hasFocus) 1.06f else 1f
                view.animate().scaleX(scale).scaleY(scale).setDuration(160L).start()
                tvName.setTextColor(if (hasFocus) Color.WHITE else 0xFFB8B8B8.toInt())
                ivPoster.foreground = if (hasFocus) focusBorder else null
            }
        }

        fun bind(item: Any, position: Int) {
            // Póster 2:3 según el ancho de columna.
            if (posterW > 0) {
                ivPoster.layoutParams = ivPoster.layoutParams.apply { height = posterW * 3 / 2 }
            }
            val (name, rating, image) = when (item) {
                is MovieEntity -> Triple(item.name, item.rating, item.streamIcon)
                is SeriesEntity -> Triple(item.name, item.rating, item.cover)
                else -> Triple(item.toString(), null, null)
            }
            tvName.text = name
            val meta = if (!rating.isNullOrEmpty() && rating != "0") "★ $rating" else ""
            tvMeta?.text = meta
            tvMeta?.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE
            Glide.with(itemView).load(image).centerCrop()
                .placeholder(R.drawable.bg_poster_rounded)
                .into(ivPoster)

            itemView.setOnClickListener { onClick(item) }
            if (position < columns && onLeftEdge != null) {
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        onLeftEdge.invoke(); true
                    } else false
                }
            } else {
                itemView.setOnKeyListener(null)
            }
        }
    }
}
