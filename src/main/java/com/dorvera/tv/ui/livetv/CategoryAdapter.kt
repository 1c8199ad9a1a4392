/*
 * Lists Xtream categories in one of two layouts, chosen once at construction, and tracks a single
 * selected category by id. ListAdapter uses DIFF to update rows matched by categoryId. setSelected
 * redraws only the previous and the new selected rows, and onBindViewHolder styles each row by
 * comparing its id with the stored selection. A click only reports the category, so the caller
 * must call setSelected to move the highlight.
 */
package com.dorvera.tv.ui.livetv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.model.XtreamCategory

/**
 * List de categorias.
 * classic=true → item_category_classic (selecionado = acento)
 * classic=false → item_category (chip)
 */
class CategoryAdapter(
    private val classic: Boolean = false,
    private val onClick: (XtreamCategory) -> Unit
) : ListAdapter<XtreamCategory, CategoryAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<XtreamCategory>() {
            // Rows are matched by categoryId, and full equality then decides whether a matched row
            // needs rebinding.
            override fun areItemsTheSame(a: XtreamCategory, b: XtreamCategory) =
                a.categoryId == b.categoryId
            override fun areContentsTheSame(a: XtreamCategory, b: XtreamCategory) = a == b
        }
    }

    private var selectedId: String = ""

    fun setSelected(id: String) {
        // Both indices are found before selectedId changes, because afterwards the old row could
        // no longer be located. An index of -1 means that id is not in currentList, and that row
        // is skipped.
        val oldIdx = currentList.indexOfFirst { it.categoryId == selectedId }
        val newIdx = currentList.indexOfFirst { it.categoryId == id }
        selectedId = id
        if (oldIdx >= 0) notifyItemChanged(oldIdx)
        if (newIdx >= 0) notifyItemChanged(newIdx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // classic never changes, so every holder of one adapter uses the same layout and viewType
        // is ignored.
        val layout = if (classic) R.layout.item_category_classic else R.layout.item_category
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val selected = item.categoryId == selectedId

        holder.tvName.text = item.categoryName

        if (classic) {
            val blue = holder.itemView.context.getColor(R.color.accent_blue)
            // Classic rows keep full opacity and show selection only through the text color and
            // the accent bar.
            val inactive = 0xFFCFD6E4.toInt()
            holder.tvName.alpha = 1f
            holder.tvName.setTextColor(if (selected) blue else inactive)
            // accent is nullable because the inflated layout may have no vCatAccentLive view, and
            // the safe call then skips the bar.
            holder.accent?.setBackgroundColor(if (selected) blue else Color.TRANSPARENT)
        } else {
            // Chip rows dim unselected names to 55% opacity and swap between the selected and
            // normal chip drawables.
            holder.tvName.alpha = if (selected) 1f else 0.55f
            holder.tvName.setTextColor(
                if (selected) holder.itemView.context.getColor(R.color.accent_blue)
                else holder.itemView.context.getColor(R.color.white)
            )
            holder.itemView.background =
                if (selected) holder.itemView.context.getDrawable(R.drawable.bg_category_chip_selected)
                else holder.itemView.context.getDrawable(R.drawable.bg_category_chip)
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tvCategoryName)
        val accent: View?     = v.findViewById(R.id.vCatAccentLive)
    }
}
