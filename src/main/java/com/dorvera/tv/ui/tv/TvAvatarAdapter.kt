/*
 * Shows a list of avatar images to pick from and draws an accent-colored rounded border on the
 * focused item and on the selected one. Clicking an item stores its id through setSelected, which
 * rebinds the old and new rows, and then calls onPick. The update method replaces the whole list
 * and rebinds every row. selectedId is kept across updates, so an id that is still present stays
 * highlighted.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.AvatarItem

class TvAvatarAdapter(
    private var avatars: List<AvatarItem>,
    private val accentColor: Int,
    private val onPick: (AvatarItem) -> Unit
) : RecyclerView.Adapter<TvAvatarAdapter.VH>() {

    // Id of the selected avatar; null when none is selected.
    private var selectedId: Int? = null

    fun update(list: List<AvatarItem>) {
        avatars = list
        notifyDataSetChanged()
    }

    fun setSelected(id: Int?) {
        // Both positions are found before selectedId changes. For example, if id 3 at position 0
        // was selected and id 5 at position 2 is picked, rows 0 and 2 are rebound. A null or
        // missing id gives -1 and is skipped.
        val oldPos = avatars.indexOfFirst { selectedId != null && it.id == selectedId }
        val newPos = avatars.indexOfFirst { id != null && it.id == id }
        selectedId = id
        if (oldPos >= 0) notifyItemChanged(oldPos)
        if (newPos >= 0) notifyItemChanged(newPos)
    }

    override fun getItemCount(): Int = avatars.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_avatar, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(avatars[position])

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val img: ImageView = v.findViewById(R.id.tvAvatarImage)
        // Each holder has its own border. Corner radius and stroke width are scaled by screen
        // density, so a 3 dp stroke becomes 3 px at density 1 and 6 px at density 2.
        private val border = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * v.resources.displayMetrics.density
            setStroke((3 * v.resources.displayMetrics.density).toInt(), accentColor)
            setColor(Color.TRANSPARENT)
        }

        init {
            itemView.setOnFocusChangeListener { view, hasFocus ->
                view.animate().scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f).setDuration(140).start()
                view.animate().z(if (hasFocus) 12f else 0f).setDuration(140).start()
                applyBorder(hasFocus)
            }
        }

        private fun applyBorder(hasFocus: Boolean) {
            // The avatar is looked up by the holder's current adapter position each time, so the
            // border follows the latest list and selection.
            val isSelected = avatars.getOrNull(bindingAdapterPosition)?.id == selectedId
            img.foreground = if (hasFocus || isSelected) border else null
        }

        fun bind(a: AvatarItem) {
            Glide.with(itemView).load(a.url)
                .placeholder(R.drawable.bg_profile_avatar)
                .into(img)
            // Binding re-applies the border because a recycled view may still show the previous
            // item's border.
            applyBorder(itemView.hasFocus())
            itemView.setOnClickListener {
                setSelected(a.id)
                onPick(a)
            }
        }
    }
}
