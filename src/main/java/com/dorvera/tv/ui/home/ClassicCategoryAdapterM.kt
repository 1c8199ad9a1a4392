/*
 * Shows category rows in a RecyclerView and keeps one selected id. Tapping a row selects it,
 * recolors the old and new rows, then passes the item to onSelect. update swaps the whole list and
 * redraws every row, while setSelected redraws only the two rows it affects.
 */
package com.dorvera.tv.ui.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R

/** Adaptador simple de categorías. */
class ClassicCategoryAdapterM(
    private var items: List<ClassicCatItemM>,
    private val accentColor: Int,
    private val onSelect: (ClassicCatItemM) -> Unit
) : RecyclerView.Adapter<ClassicCategoryAdapterM.VH>() {

    /**
     * The selection is kept by id, not by position, so it survives update while the new list still
     * holds that id. Null means no row is highlighted.
     */
    private var selectedId: String? = null

    init { setHasStableIds(true) }

    /**
     * Item ids come from the hash of the id string, so a row keeps the same item id across update
     * calls while its id is unchanged.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    fun update(list: List<ClassicCatItemM>) {
        items = list
        notifyDataSetChanged()
    }

    fun setSelected(id: String?) {
        if (selectedId == id) return
        // Both indexes are found before selectedId changes, because the old row is looked up by
        // the previous value. An id missing from the list gives -1, and that row is not refreshed.
        val prev = items.indexOfFirst { it.id == selectedId }
        val next = items.indexOfFirst { it.id == id }
        selectedId = id
        if (prev >= 0) notifyItemChanged(prev)
        if (next >= 0) notifyItemChanged(next)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_classic_category, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val name: TextView = v.findViewById(R.id.tvCatNameM)
        private val count: TextView = v.findViewById(R.id.tvCatCountM)
        private val accent: View = v.findViewById(R.id.vCatAccent)

        fun bind(item: ClassicCatItemM) {
            name.text = item.name
            // A count of zero or less leaves the label blank. 999 stays 999, and 1234 is grouped
            // by the default locale, for example as 1,234.
            count.text = if (item.count > 0) formatCount(item.count) else ""

            val selected = item.id == selectedId
            accent.setBackgroundColor(if (selected) accentColor else Color.TRANSPARENT)
            name.setTextColor(if (selected) accentColor else 0xFFCFD6E4.toInt())

            // setSelected runs before onSelect, so the highlight has already moved when the
            // callback runs.
            itemView.setOnClickListener {
                setSelected(item.id)
                onSelect(item)
            }
        }

        private fun formatCount(n: Int): String =
            if (n >= 1000) String.format("%,d", n) else n.toString()
    }
}
