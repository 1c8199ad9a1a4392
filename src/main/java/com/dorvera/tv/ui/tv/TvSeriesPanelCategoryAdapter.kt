/*
 * Shows the TV side panel's list of series categories, one row per SeriesCategoryEntity in the
 * given order. The row whose name equals currentTitle gets a check mark and white text. Clicks
 * report the category through onClick, and Back, Escape or D-pad right on any row call onClose.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesCategoryEntity

class TvSeriesPanelCategoryAdapter(
    private val categories: List<SeriesCategoryEntity>,
    private val currentTitle: String = "",
    private val onClick: (SeriesCategoryEntity) -> Unit,
    private val onClose: () -> Unit
) : RecyclerView.Adapter<TvSeriesPanelCategoryAdapter.VH>() {

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tv_category_panel, parent, false)
        )

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(categories[position])

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName  = v.findViewById<TextView>(R.id.tvCategoryPanelName)
        private val ivCheck = v.findViewById<ImageView>(R.id.tvCategoryPanelCheck)

        fun bind(cat: SeriesCategoryEntity) {
            tvName.text = cat.categoryName
            // The current category is matched by name, not id; with the default empty
            // currentTitle, only a category with an empty name would be marked.
            val isCurrent = cat.categoryName == currentTitle
            ivCheck.visibility = if (isCurrent) View.VISIBLE else View.GONE
            tvName.setTextColor(if (isCurrent) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt())

            // Listeners are reset on every bind because holders are recycled, and each closure
            // must capture this row's cat and isCurrent.
            itemView.setOnClickListener { onClick(cat) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                tvName.setTextColor(if (hasFocus || isCurrent) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt())
                // A focused row gets a background color that is cleared when focus leaves. The
                // current row keeps white text even when unfocused.
                itemView.setBackgroundColor(if (hasFocus) 0x1A2563EB else 0x00000000)
            }
            // Only ACTION_DOWN of the three close keys is consumed; other keys return false so
            // normal D-pad focus moves still work.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_BACK ||
                     keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                     keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                    onClose()
                    true
                } else false
            }
        }
    }
}
