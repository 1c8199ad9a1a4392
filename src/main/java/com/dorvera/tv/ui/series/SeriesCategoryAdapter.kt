/*
 * Shows series categories as chips, highlights the selected one and passes the tapped category to
 * onClick. The selection is kept as a category id rather than a position, so it still applies
 * after a new list is submitted and diffed. setSelected finds the old and new rows in currentList
 * and rebinds only those two.
 */
package com.dorvera.tv.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesCategoryEntity

class SeriesCategoryAdapter(
    private val onClick: (SeriesCategoryEntity) -> Unit
) : ListAdapter<SeriesCategoryEntity, SeriesCategoryAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<SeriesCategoryEntity>() {
            override fun areItemsTheSame(a: SeriesCategoryEntity, b: SeriesCategoryEntity) =
                a.categoryId == b.categoryId
            override fun areContentsTheSame(a: SeriesCategoryEntity, b: SeriesCategoryEntity) = a == b
        }
    }

    private var selectedId = ""

    fun setSelected(id: String) {
        // Both lookups run before the id changes so the old row can still be found; an id absent
        // from currentList gives -1 and triggers no rebind.
        val old = currentList.indexOfFirst { it.categoryId == selectedId }
        val new = currentList.indexOfFirst { it.categoryId == id }
        selectedId = id
        if (old >= 0) notifyItemChanged(old)
        if (new >= 0) notifyItemChanged(new)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val selected = item.categoryId == selectedId

        holder.tvName.text = item.categoryName
        holder.tvName.alpha = if (selected) 1f else 0.55f
        holder.tvName.setTextColor(
            if (selected) holder.itemView.context.getColor(R.color.accent_blue)
            else holder.itemView.context.getColor(R.color.white)
        )
        holder.itemView.background = if (selected) {
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip_selected)
        } else {
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip)
        }

        holder.itemView.setOnClickListener {
            // Updating the highlight before calling onClick means the chips already show the new
            // choice whatever the callback does next.
            setSelected(item.categoryId)
            onClick(item)
        }
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvCategoryName)
    }
}
