/*
 * RecyclerView adapter that shows avatar images and draws an accent-colored rounded border on the
 * one whose id equals selectedId. A tap calls setSelected, which redraws only the old and new
 * rows, and then calls onPick. update replaces the whole list but keeps selectedId.
 */
package com.dorvera.tv.ui.profiles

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

class AvatarPickAdapter(
    avatars: List<AvatarItem>,
    private val accentColor: Int,
    private val onPick: (AvatarItem) -> Unit
) : RecyclerView.Adapter<AvatarPickAdapter.VH>() {

    private var avatars: List<AvatarItem> = avatars
    private var selectedId: Int? = null

    fun update(list: List<AvatarItem>) {
        avatars = list
        notifyDataSetChanged()
    }

    fun setSelected(id: Int?) {
        // Both indexes are found before selectedId changes. A null or missing id gives -1, and
        // that row is skipped.
        val prev = avatars.indexOfFirst { it.id == selectedId }
        val next = avatars.indexOfFirst { it.id == id }
        selectedId = id
        if (prev >= 0) notifyItemChanged(prev)
        if (next >= 0) notifyItemChanged(next)
    }

    override fun getItemCount() = avatars.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_avatar_pick, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(avatars[position])

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val img: ImageView = v.findViewById(R.id.ivAvatarPick)

        // Sizes are in dp. At density 2 this gives 32px corners and a 6px stroke.
        private val border: GradientDrawable = run {
            val d = v.resources.displayMetrics.density
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 16f * d
                setStroke((3 * d).toInt(), accentColor)
                setColor(Color.TRANSPARENT)
            }
        }

        fun bind(a: AvatarItem) {
            Glide.with(itemView).load(a.url).into(img)
            val selected = a.id == selectedId
            // Holders are recycled, so unselected rows must clear a leftover border.
            img.foreground = if (selected) border else null
            // The highlight is already updated when onPick runs.
            img.setOnClickListener {
                setSelected(a.id)
                onPick(a)
            }
        }
    }
}
