/*
 * Renders a side panel of movie categories for remote-control navigation. Rows whose name equals
 * currentTitle get a visible check and white text. Each bound row sends clicks to onClick, changes
 * its highlight with focus, and calls onClose when Back, D-pad right or Escape is pressed down.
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
import com.dorvera.tv.data.local.MovieCategoryEntity

/**
 * Adapter simples para o painel lateral de categorias de filmes.
 * Mostra nomes de categoria com indicador da categoria ativa.
 */
class TvMoviePanelCategoryAdapter(
    private val categories: List<MovieCategoryEntity>,
    private val currentTitle: String = "",
    private val onClick: (MovieCategoryEntity) -> Unit,
    private val onClose: () -> Unit
) : RecyclerView.Adapter<TvMoviePanelCategoryAdapter.VH>() {

    override fun getItemCount() = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_category_panel, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(categories[position])
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName: TextView = v.findViewById(R.id.tvCategoryPanelName)
        private val ivCheck: ImageView = v.findViewById(R.id.tvCategoryPanelCheck)

        fun bind(cat: MovieCategoryEntity) {
            tvName.text = cat.categoryName
            // Exact string equality on the name, so every category sharing currentTitle's name is
            // marked current.
            val isCurrent = cat.categoryName == currentTitle
            ivCheck.visibility = if (isCurrent) View.VISIBLE else View.GONE
            tvName.setTextColor(if (isCurrent) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt())

            // Listeners are reassigned on every bind, so a recycled holder never keeps an earlier
            // category's callbacks.
            itemView.setOnClickListener { onClick(cat) }

            // A current row stays white after losing focus, while other rows fall back to grey;
            // the background is set only while focused and returns to transparent otherwise.
            itemView.setOnFocusChangeListener { _, hasFocus ->
                tvName.setTextColor(
                    if (isCurrent || hasFocus) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
                )
                if (hasFocus) {
                    itemView.setBackgroundColor(0x1A2563EB)
                } else {
                    itemView.setBackgroundColor(0x00000000)
                }
            }

            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK,
                        KeyEvent.KEYCODE_DPAD_RIGHT,
                        KeyEvent.KEYCODE_ESCAPE -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                } else false
            }
        }
    }
}
