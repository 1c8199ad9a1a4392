/*
 * Shows movie categories as chips and tracks one selected category by its id. setSelected is
 * called from outside or by a chip click, and it refreshes only the previously and newly selected
 * rows. onBindViewHolder then styles each chip by comparing its categoryId with the stored id.
 */
package com.dorvera.tv.ui.movies

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieCategoryEntity

class MovieCategoryAdapter(
    private val onClick: (MovieCategoryEntity) -> Unit
) : ListAdapter<MovieCategoryEntity, MovieCategoryAdapter.VH>(DIFF) {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvCategoryName)
    }

    /**
     * The selection lives in the adapter, not in the items, so it survives a new submitted list,
     * and it is highlighted again only if a row with that id is present.
     */
    private var selectedId: String = ""

    /**
     * Both positions are looked up before selectedId is overwritten. An id missing from
     * currentList gives -1, and that row is not notified. Selecting the already selected id
     * notifies the same row twice.
     */
    fun setSelected(id: String) {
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
        val isSelected = item.categoryId == selectedId
        holder.tvName.text = item.categoryName
        holder.tvName.alpha = if (isSelected) 1.0f else 0.55f
        holder.tvName.setTextColor(
            if (isSelected) holder.itemView.context.getColor(R.color.accent_blue)
            else holder.itemView.context.getColor(R.color.white)
        )
        holder.itemView.background = if (isSelected)
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip_selected)
        else
            holder.itemView.context.getDrawable(R.drawable.bg_category_chip)
        holder.itemView.setOnClickListener { setSelected(item.categoryId); onClick(item) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<MovieCategoryEntity>() {
            override fun areItemsTheSame(old: MovieCategoryEntity, new: MovieCategoryEntity) =
                old.categoryId == new.categoryId
            override fun areContentsTheSame(old: MovieCategoryEntity, new: MovieCategoryEntity) =
                old == new
        }
    }
}
