/*
 * Shows a vertical list of categories with one selected row, tracked by category id rather than
 * position. A click marks the row selected, rebinds the old and new rows, then passes the category
 * to the callback. Focus only scales rows and tints the text of unselected ones.
 */
package com.dorvera.tv.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.model.XtreamCategory

class TvCategoryAdapter(
    private var categories: List<XtreamCategory>,
    private val onClick: (XtreamCategory) -> Unit
) : RecyclerView.Adapter<TvCategoryAdapter.VH>() {

    /**
     * Selection starts on the first category, or an empty id when the list is empty.
     */
    private var selectedId = categories.firstOrNull()?.categoryId ?: ""

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName    = v.findViewById<TextView>(R.id.tvCategoryRowName)
        private val indicator = v.findViewById<View>(R.id.tvCategoryIndicator)

        fun bind(cat: XtreamCategory) {
            tvName.text = cat.categoryName
            val isSelected = cat.categoryId == selectedId

            // Indicador visivel apenas se selecionado
            indicator.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

            // Cor do texto
            tvName.setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFF888888.toInt())

            // Fundo selecionado
            itemView.setBackgroundColor(if (isSelected) 0xFF1A1D24.toInt() else 0x00000000.toInt())

            // The selection is updated before the callback runs, so the highlight changes even if
            // the callback starts slower work.
            itemView.setOnClickListener {
                setSelected(cat.categoryId)
                onClick(cat)
            }

            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(120).start()
                // isSelected is captured at bind time and refreshed by notifyItemChanged; selected
                // rows keep white text whether focused or not.
                if (!isSelected) tvName.setTextColor(
                    if (hasFocus) 0xFFCCCCCC.toInt() else 0xFF888888.toInt()
                )
            }
        }
    }

    fun setSelected(id: String) {
        // The old index is looked up before selectedId is overwritten; an index of -1 for an id
        // not in the list is skipped, and reselecting the same id rebinds that row twice.
        val old = categories.indexOfFirst { it.categoryId == selectedId }
        selectedId = id
        val new = categories.indexOfFirst { it.categoryId == id }
        if (old >= 0) notifyItemChanged(old)
        if (new >= 0) notifyItemChanged(new)
    }

    fun filter(query: String) {}

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_category_row, parent, false)
    )

    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(categories[position])

    /**
     * selectedId is kept, so if the new list lacks that id no row is highlighted until the next
     * click.
     */
    fun submitList(list: List<XtreamCategory>) {
        categories = list
        notifyDataSetChanged()
    }
}
