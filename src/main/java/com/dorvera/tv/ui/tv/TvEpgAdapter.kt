/*
 * Displays a fixed list of EpgItem programs as time and title rows, marking the current program
 * with a badge, white title, blue time and a tinted background. Each bind sets visibility, text
 * colors and background in both branches, so recycled rows never keep another program's styling.
 */
package com.dorvera.tv.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.R

/**
 * Lista de programas EPG.
 */
class TvEpgAdapter(
    private val items: List<EpgItem>
) : RecyclerView.Adapter<TvEpgAdapter.VH>() {

    override fun getItemCount() = items.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvTime: TextView = v.findViewById(R.id.tvEpgRowTime)
        private val tvTitle: TextView = v.findViewById(R.id.tvEpgRowTitle)
        private val tvNow: TextView = v.findViewById(R.id.tvEpgNowBadge)

        fun bind(item: EpgItem) {
            tvTime.text = item.time
            tvTitle.text = item.title
            if (item.isCurrent) {
                tvNow.visibility = View.VISIBLE
                tvTitle.setTextColor(0xFFFFFFFF.toInt())
                tvTime.setTextColor(0xFF3B82F6.toInt())
                // This Int literal has alpha 0x1A, which gives a faint translucent tint rather
                // than a solid fill.
                itemView.setBackgroundColor(0x1A2563EB)
            } else {
                tvNow.visibility = View.GONE
                tvTitle.setTextColor(0xFF888AAA.toInt())
                tvTime.setTextColor(0xFF3A4060.toInt())
                // A fully transparent background clears any tint left from a current-program row.
                itemView.setBackgroundColor(0x00000000)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_epg_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
}
