/*
 * Drives a TV profile picker: each ProfileItem becomes an avatar tile, and while the list holds
 * fewer than maxProfiles entries one extra trailing tile acts as an add button. Both kinds of tile
 * share one layout and one ViewHolder, so bind and bindAdd each reset the padding, scale type,
 * image and listeners that the other may have left on a recycled view. Focus changes scale the
 * tile, show an accent-colored ring and raise the avatar's shadow. update and setMaxProfiles
 * replace state and redraw the whole list.
 */
package com.dorvera.tv.ui.tv

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.ProfileItem

class TvProfileSelectAdapter(
    private var profiles: List<ProfileItem>,
    private val accentColor: Int,
    private var maxProfiles: Int = 5,
    private val onSelect: (ProfileItem) -> Unit,
    private val onAdd: () -> Unit,
    private val onLongPress: (ProfileItem) -> Unit
) : RecyclerView.Adapter<TvProfileSelectAdapter.VH>() {

    /**
     * The add tile exists only below the limit; for example, 5 profiles with a max of 5 gives no
     * add tile, while 4 profiles gives 5 items.
     */
    private fun showAdd() = profiles.size < maxProfiles

    fun update(newProfiles: List<ProfileItem>) {
        profiles = newProfiles
        notifyDataSetChanged()
    }

    override fun getItemCount() = profiles.size + (if (showAdd()) 1 else 0)

    /**
     * The add tile sits at index profiles.size, right after the last profile, so every lower
     * position maps directly into profiles.
     */
    private fun isAddButton(position: Int) = showAdd() && position == profiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_profile, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (isAddButton(position)) holder.bindAdd()
        else holder.bind(profiles[position])
    }

    /**
     * Changing the limit can add or remove the trailing tile, so the whole list is refreshed
     * instead of a single item.
     */
    fun setMaxProfiles(maxProfiles: Int) {
        this.maxProfiles = maxProfiles
        notifyDataSetChanged()
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val avatar = v.findViewById<ImageView>(R.id.tvProfileAvatar)
        private val name   = v.findViewById<TextView>(R.id.tvProfileName)
        private val lock   = v.findViewById<ImageView>(R.id.tvProfileLock)
        private val ring   = v.findViewById<View>(R.id.tvProfileFocusRing)

        /**
         * The ring drawable is built once per holder as a transparent rounded rectangle with a 3dp
         * accent stroke; at density 2 that is a 6px stroke with 32px corners.
         */
        init {
            val focusDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                val dp = v.resources.displayMetrics.density
                cornerRadius = 16f * dp
                val strokeWidth = (3 * dp).toInt()
                setStroke(strokeWidth, accentColor)
                setColor(android.graphics.Color.TRANSPARENT)
            }
            ring.background = focusDrawable
            // The listener is set once here rather than in bind, so it covers both profile tiles
            // and the add tile.
            itemView.setOnFocusChangeListener { view, hasFocus ->
                view.animate().scaleX(if (hasFocus) 1.08f else 1.0f)
                    .scaleY(if (hasFocus) 1.08f else 1.0f)
                    .setDuration(150).start()
                ring.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
                // Sombra en avatar (solo el círculo interior, no el borde)
                val dp2 = avatar.resources.displayMetrics.density
                avatar.elevation = if (hasFocus) 12f * dp2 else 0f
                avatar.translationZ = if (hasFocus) 6f * dp2 else 0f
                // The shadow color setters exist only from API 28; older devices keep the default
                // shadow color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    avatar.outlineAmbientShadowColor = accentColor
                    avatar.outlineSpotShadowColor    = accentColor
                }
                name.setTextColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFB8C0CE.toInt())
            }
        }

        fun bind(p: ProfileItem) {
            avatar.scaleType = ImageView.ScaleType.CENTER_CROP
            // Restores the 3dp inset, because a recycled add tile leaves 46dp of padding behind.
            avatar.setPadding(
                (3 * avatar.resources.displayMetrics.density).toInt(),
                (3 * avatar.resources.displayMetrics.density).toInt(),
                (3 * avatar.resources.displayMetrics.density).toInt(),
                (3 * avatar.resources.displayMetrics.density).toInt()
            )
            name.text = p.name
            lock.visibility = if (p.requiresPin) View.VISIBLE else View.GONE

            if (!p.avatarUrl.isNullOrEmpty()) {
                Glide.with(itemView)
                    .load(p.avatarUrl)
                    .placeholder(R.drawable.bg_profile_avatar)
                    .into(avatar)
            } else {
                // Clears any image left by a previous binding, such as the add icon or another
                // profile's avatar.
                avatar.setImageDrawable(null)
            }

            itemView.setOnClickListener { onSelect(p) }
            itemView.setOnLongClickListener { onLongPress(p); true }
        }

        fun bindAdd() {
            name.text = "Agregar perfil"
            lock.visibility = View.GONE
            avatar.scaleType = ImageView.ScaleType.FIT_CENTER
            val padding = (46 * avatar.resources.displayMetrics.density).toInt()
            avatar.setPadding(padding, padding, padding, padding)
            avatar.setImageResource(R.drawable.ic_profile_add)
            itemView.setOnClickListener { onAdd() }
            // Removes the long-press handler a recycled profile tile may carry, so the add tile
            // triggers only onAdd.
            itemView.setOnLongClickListener(null)
        }
    }
}
