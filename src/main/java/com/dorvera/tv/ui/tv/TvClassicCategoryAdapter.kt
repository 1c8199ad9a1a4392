/*
 * Shows category rows with a name, an optional count and an accent bar, and tracks one selected
 * category by its string id. Stable item ids come from each id's hash. setSelected rebinds only
 * the old and the new selected rows, and a click calls onSelect before marking the item selected.
 * Focus forces white text, and otherwise the name color reflects the selection. The first row can
 * take over D-pad UP to call onReachTop.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.R

/**
 * Adapter para categorias no estilo clássico.
 */
class TvClassicCategoryAdapter(
    private var items: List<TvCatItem>,
    private val accentColor: Int,
    private val onReachTop: (() -> Unit)? = null,
    private val onSelect: (TvCatItem) -> Unit
) : RecyclerView.Adapter<TvClassicCategoryAdapter.VH>() {

    /**
     * Null means no category is selected.
     */
    private var selectedId: String? = null

    init {
        setHasStableIds(true)
    }

    /**
     * The id is taken from String.hashCode of the item id, so two items with equal ids get the
     * same item id.
     */
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    fun update(newItems: List<TvCatItem>) {
        items = newItems
        // The whole list rebinds while selectedId is kept, so a selected id that still exists in
        // newItems stays highlighted.
        notifyDataSetChanged()
    }

    fun setSelected(id: String?) {
        // Reselecting the current id does nothing and triggers no rebind.
        if (selectedId == id) return
        // Both indices are found before selectedId changes, and either one is -1 when its id is
        // absent, in which case that refresh is skipped.
        val prev = items.indexOfFirst { it.id == selectedId }
        val next = items.indexOfFirst { it.id == id }
        selectedId = id
        if (prev >= 0) notifyItemChanged(prev)
        if (next >= 0) notifyItemChanged(next)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_classic_cat, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val name: TextView = v.findViewById(R.id.tvCatName)
        private val count: TextView = v.findViewById(R.id.tvCatCount)
        private val accent: View = v.findViewById(R.id.tvCatAccent)

        init {
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val isSelected = items.getOrNull(bindingAdapterPosition)?.id == selectedId
                name.setTextColor(when {
                    hasFocus -> Color.WHITE
                    isSelected -> accentColor
                    else -> 0xFFCFD6E4.toInt()
                })
                // The count turns white on focus and grey otherwise, whatever the selection.
                count.setTextColor(if (hasFocus) Color.WHITE else 0xFF8A93A6.toInt())
            }
        }

        fun bind(item: TvCatItem) {
            name.text = item.name
            // A zero or negative count shows blank text.
            count.text = if (item.count > 0) formatCount(item.count) else ""

            val isSelected = item.id == selectedId
            accent.setBackgroundColor(if (isSelected) accentColor else Color.TRANSPARENT)
            name.setTextColor(if (isSelected) accentColor else 0xFFCFD6E4.toInt())

            // onSelect runs before setSelected, so the callback still sees the previous
            // selectedId.
            itemView.setOnClickListener {
                onSelect(item)
                setSelected(item.id)
            }

            // No primeiro item, capturar D-Pad UP e chamar onReachTop
            if (bindingAdapterPosition == 0 && onReachTop != null) {
                // Only the ACTION_DOWN of UP is handled, and returning true consumes it so focus
                // does not move, while all other keys return false and pass through.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        onReachTop.invoke()
                        true
                    } else false
                }
            } else {
                // Clears a listener that a recycled holder may still carry from an earlier bind at
                // position 0.
                itemView.setOnKeyListener(null)
            }
        }

        private fun formatCount(n: Int): String = when {
            // %,d groups digits by the default locale, so 12345 becomes "12,345" in an English
            // locale.
            n >= 1000 -> String.format("%,d", n)
            else -> "$n"
        }
    }
}
