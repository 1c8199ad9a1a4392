/*
 * Shows a ranked row of recommendations. submitList copies the given list into the adapter's own
 * list and redraws every card. onBindViewHolder fills each card from that list by position, and a
 * click hands the bound Recommendation back to the caller's callback. The rank number comes from
 * the position, so the order of the submitted list is the ranking.
 */
package com.dorvera.tv.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorvera.tv.R
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.utils.ContentUi351

/** Adapter do Top 10 */
class Top10Adapter(
    private val onClick: (Recommendation) -> Unit
) : RecyclerView.Adapter<Top10Adapter.VH>() {

    /**
     * The adapter's own copy of the data, replaced as a whole by submitList, so later changes to
     * the caller's list object do not reach the adapter.
     */
    private val items = mutableListOf<Recommendation>()

    fun submitList(list: List<Recommendation>) {
        // The incoming list is passed to ContentUi351.remember before it replaces the current
        // items.
        ContentUi351.remember(list)
        // notifyDataSetChanged rebinds every card, because no diff is computed between the old and
        // new lists.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_top10_card, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val rec = items[position]

        // Número de ranking (1, 2, 3...)
        holder.tvNumber.text = "${position + 1}"

        // Título
        holder.tvTitle.text = rec.contentName
        // A null rating counts as 0, so both null and 0 hide the rating block. Other values are
        // shown with one decimal in the default locale, e.g. 7.46 becomes "7.5".
        val tmdb = rec.tmdbRating ?: 0f
        if (tmdb > 0f) {
            holder.tvRating.text = String.format("%.1f", tmdb)
            holder.layoutRating.visibility = View.VISIBLE
        } else {
            holder.layoutRating.visibility = View.GONE
        }

        // Imagem de fundo — prioriza backdrop, senão logo
        val imgUrl = rec.contentBackdrop ?: rec.contentLogo
        // The logo is used only when the backdrop is null, so an empty backdrop string reaches the
        // placeholder branch instead of the logo.
        if (!imgUrl.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(imgUrl)
                .centerCrop()
                .transform(RoundedCorners(16))
                .placeholder(R.drawable.bg_poster)
                .into(holder.ivBackdrop)
        } else {
            // Clearing the pending Glide request keeps a recycled card from later receiving the
            // image of the item it showed before.
            Glide.with(holder.itemView.context).clear(holder.ivBackdrop)
            holder.ivBackdrop.setImageResource(R.drawable.bg_poster)
        }

        // The listener is set again on every bind, so a recycled view reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(rec) }
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivBackdrop: ImageView  = v.findViewById(R.id.ivTop10Backdrop)
        val tvNumber:   TextView   = v.findViewById(R.id.tvTop10Number)
        val tvTitle:    TextView   = v.findViewById(R.id.tvTop10Title)
        val tvRating:   TextView   = v.findViewById(R.id.tvTop10Rating)
        val layoutRating: LinearLayout = v.findViewById(R.id.layoutTop10Rating)
    }
}
