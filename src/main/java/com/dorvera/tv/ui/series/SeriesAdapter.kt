/*
 * Shows series as poster cards and passes the tapped series to onClick. Cards use either the grid
 * layout or the list layout, and since only the useGridLayout constructor value decides this, the
 * choice is fixed for the adapter's lifetime. As a ListAdapter it diffs each submitted list on a
 * background thread using DIFF, then binds the title, an optional rating and the poster into each
 * holder.
 */
package com.dorvera.tv.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorvera.tv.R
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.utils.ContentUi351

class SeriesAdapter(
    private val onClick: (SeriesEntity) -> Unit,
    private val useGridLayout: Boolean = false,
) : ListAdapter<SeriesEntity, SeriesAdapter.VH>(DIFF) {

    private fun getLayoutRes(): Int = if (useGridLayout) R.layout.item_series_grid else R.layout.item_series

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<SeriesEntity>() {
            // Rows match by seriesId, and a matching row is rebound only when equals reports a
            // change.
            override fun areItemsTheSame(a: SeriesEntity, b: SeriesEntity) = a.seriesId == b.seriesId
            override fun areContentsTheSame(a: SeriesEntity, b: SeriesEntity) = a == b
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(getLayoutRes(), parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.tvTitle.text = item.name

        val rating = item.rating
        // The rating row is hidden for null, empty or exactly "0", while a value such as "7.5" is
        // shown.
        if (!rating.isNullOrEmpty() && rating != "0") {
            holder.tvRating.text = rating
            holder.layoutRating.visibility = View.VISIBLE
        } else {
            holder.layoutRating.visibility = View.GONE
        }

        val cover = item.cover
        if (!cover.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(cover)
                .placeholder(R.drawable.bg_poster)
                .error(R.drawable.bg_poster)
                .centerCrop()
                .transform(RoundedCorners(16))
                .into(holder.ivPoster)
        } else {
            // Clearing cancels any pending load for this recycled view before the placeholder is
            // set, so an earlier row's poster cannot appear.
            Glide.with(holder.itemView.context).clear(holder.ivPoster)
            holder.ivPoster.setImageResource(R.drawable.bg_poster)
        }

        holder.itemView.setOnClickListener { onClick(item) }
        // Called last, after every field and the listener are set, with this adapter, the holder
        // and its position.
        ContentUi351.rankCard(this, holder, position)
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivPoster: ImageView = view.findViewById(R.id.ivSeriesPoster)
        val tvTitle: TextView = view.findViewById(R.id.tvSeriesTitle)
        val tvRating: TextView = view.findViewById(R.id.tvSeriesRating)
        val layoutRating: android.view.View = view.findViewById(R.id.layoutSeriesRating)
    }
}
