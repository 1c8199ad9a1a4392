/*
 * Shows each series category as a chip labelled with its name, and a click passes that category to
 * onClick. The adapter keeps no selection. A chip's look depends only on focus: a focused chip
 * gets the selected background and white text, and an unfocused chip returns to the plain
 * background and gray text, with a 1.05 scale animated over 150 ms.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesCategoryEntity

/**
 * TvSeriesCategoryChipAdapter.kt
 * Pills/chips de categorías de series.
 *
 * Tipo de datos propio: SeriesCategoryEntity.
 */
class TvSeriesCategoryChipAdapter(
    private val categories: List<SeriesCategoryEntity>,
    private val onClick: (SeriesCategoryEntity) -> Unit
) : RecyclerView.Adapter<TvSeriesCategoryChipAdapter.VH>() {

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

        fun bind(cat: SeriesCategoryEntity) {
            tvName.text = cat.categoryName

            // Every bind starts from the unfocused style. The focus listener below switches
            // between the two styles only when focus actually changes.
            itemView.setBackgroundResource(R.drawable.bg_category_chip)
            tvName.setTextColor(0xFF8C8C8C.toInt())

            // The category captured here is the one bound at this time, so a recycled chip reports
            // its current category.
            itemView.setOnClickListener { onClick(cat) }

            itemView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.bg_category_chip_selected)
                    tvName.setTextColor(Color.WHITE)
                } else {
                    v.setBackgroundResource(R.drawable.bg_category_chip)
                    tvName.setTextColor(0xFF8C8C8C.toInt())
                }
                v.animate().scaleX(if (hasFocus) 1.05f else 1.0f)
                    .scaleY(if (hasFocus) 1.05f else 1.0f)
                    .setDuration(150).start()
            }
        }
    }
}
