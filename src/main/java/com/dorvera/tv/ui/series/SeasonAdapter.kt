/*
 * Shows a fixed list of season numbers as chips and highlights one of them as selected. The
 * selection is held as a season number, not a position. setSelected maps the old and new numbers
 * to positions and rebinds just those two rows, and onBindViewHolder styles each row by comparing
 * its number with the selection.
 */
package com.dorvera.tv.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R

class SeasonAdapter(
    private val seasons: List<Int>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.VH>() {

    /**
     * With an empty list the selection starts at 1, which matches no row.
     */
    private var selectedSeason = seasons.firstOrNull() ?: 1

    fun setSelected(season: Int) {
        // Both indexes are read before the field changes so the old row can still be found; a
        // number not in the list gives -1 and is skipped.
        val oldIndex = seasons.indexOf(selectedSeason)
        val newIndex = seasons.indexOf(season)
        selectedSeason = season
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
        if (newIndex >= 0) notifyItemChanged(newIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val season = seasons[position]
        val isSelected = season == selectedSeason

        holder.tvName.text = "Temporada $season"
        holder.tvName.alpha = if (isSelected) 1f else 0.55f
        holder.tvName.setTextColor(
            if (isSelected) holder.itemView.context.getColor(R.color.accent_blue)
            else holder.itemView.context.getColor(R.color.white)
        )
        holder.itemView.background = if (isSelected)
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip_selected)
        else
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip)

        holder.itemView.setOnClickListener {
            setSelected(season)
            onClick(season)
        }
    }

    override fun getItemCount() = seasons.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvSeasonName)
    }
}
