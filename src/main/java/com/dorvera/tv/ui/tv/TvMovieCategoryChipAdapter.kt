/*
 * Binds a list of movie categories to chips that report a click through onClick and restyle
 * themselves while focused. Each bind first restores the unfocused look, then a focus listener
 * swaps the background, text colour and scale whenever focus enters or leaves the chip.
 */
package com.dorvera.tv.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieCategoryEntity

/**
 * Chips de categorías de películas.
 * Al hacer foco cambian de fondo, el texto pasa a blanco y el chip se agranda.
 */
class TvMovieCategoryChipAdapter(
    private val categories: List<MovieCategoryEntity>,
    private val onClick: (MovieCategoryEntity) -> Unit
) : RecyclerView.Adapter<TvMovieCategoryChipAdapter.VH>() {

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_category_chip, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(categories[position])
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName: TextView = v.findViewById(R.id.tvCategoryChipName)

        fun bind(cat: MovieCategoryEntity) {
            tvName.text = cat.categoryName
            // Background and grey text are reset on every bind, since a recycled holder may still
            // show the focused style from its previous item.
            itemView.setBackgroundResource(R.drawable.bg_category_chip)
            tvName.setTextColor(0xFF8C8C8C.toInt())

            itemView.setOnClickListener { onClick(cat) }

            // Foco: fondo seleccionado, texto blanco y escala
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(
                    if (hasFocus) R.drawable.bg_category_chip_selected
                    else           R.drawable.bg_category_chip
                )
                // Text is white while focused and returns to the same grey used by the reset in
                // bind.
                tvName.setTextColor(
                    if (hasFocus) 0xFFFFFFFF.toInt() else 0xFF8C8C8C.toInt()
                )
                // Grows to 1.05 over 150 ms on focus; losing focus animates back to 1.
                v.animate().scaleX(if (hasFocus) 1.05f else 1f)
                           .scaleY(if (hasFocus) 1.05f else 1f)
                           .setDuration(150).start()
            }
        }
    }
}
