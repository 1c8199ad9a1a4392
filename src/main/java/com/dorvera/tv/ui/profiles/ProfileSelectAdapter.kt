/*
 * Feeds a RecyclerView with one card per profile, plus an "Agregar perfil" card at the end while
 * the count is below maxProfiles. Every row uses the same layout. The view holder binds either a
 * profile or the add card and wires clicks and long-presses to the callbacks passed in. Both
 * update and setMaxProfiles rebind everything, since either one can change the number of rows.
 */
package com.dorvera.tv.ui.profiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.ProfileItem

class ProfileSelectAdapter(
    private var profiles: List<ProfileItem>,
    private var maxProfiles: Int = 5,
    private val onSelect: (ProfileItem) -> Unit,
    private val onAdd: () -> Unit,
    // Long-press sobre un perfil.
    private val onLongPress: (ProfileItem) -> Unit,
) : RecyclerView.Adapter<ProfileSelectAdapter.VH>() {

    // Filas = perfiles + (la tarjeta "Agregar" si todavía entra otro perfil).
    private val showAdd get() = profiles.size < maxProfiles

    fun update(list: List<ProfileItem>) {
        profiles = list
        notifyDataSetChanged()
    }

    /**
     * Example: 3 profiles with a max of 5 give 4 rows, while 5 profiles give 5 rows and no add
     * card.
     */
    override fun getItemCount(): Int = profiles.size + if (showAdd) 1 else 0

    /**
     * The add card only ever sits at index profiles.size, one past the last profile.
     */
    private fun isAdd(pos: Int) = showAdd && pos == profiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        if (isAdd(pos)) h.bindAdd() else h.bind(profiles[pos])
    }

    fun setMaxProfiles(maxProfiles: Int) {
        this.maxProfiles = maxProfiles
        notifyDataSetChanged()
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val avatar: ImageView = v.findViewById(R.id.ivProfileAvatar)
        private val label: TextView = v.findViewById(R.id.tvProfileLabel)
        private val lock: ImageView = v.findViewById(R.id.ivProfileLock)

        init {
            // A single listener object handles both focus and touch for the card.
            val glow = ProfileGlowListener(v, avatar, label)
            v.onFocusChangeListener = glow
            v.setOnTouchListener(glow)
        }

        fun bind(p: ProfileItem) {
            label.text = p.name
            lock.visibility = if (p.requiresPin) View.VISIBLE else View.GONE
            if (!p.avatarUrl.isNullOrEmpty()) {
                Glide.with(itemView).load(p.avatarUrl).into(avatar)
            } else {
                // Clears the image so a recycled card doesn't keep another profile's avatar.
                avatar.setImageDrawable(null)
            }
            itemView.setOnClickListener { onSelect(p) }
            // Returning true consumes the long press, so no click fires after it.
            itemView.setOnLongClickListener { onLongPress(p); true }
        }

        fun bindAdd() {
            label.text = "Agregar perfil"
            lock.visibility = View.GONE
            avatar.setImageResource(R.drawable.ic_profile_add)
            itemView.setOnClickListener { onAdd() }
            // Drops any long-press listener left on a recycled holder by an earlier profile bind.
            itemView.setOnLongClickListener(null)
        }
    }
}
