/*
 * Lists watch-history entries as cards in a ListAdapter, where DiffUtil matches entries by
 * contentId and compares them with equals. Each card shows a type label, a progress bar, the
 * remaining time and a logo loaded with Glide. Taps on the card and on its delete button go to the
 * two callbacks. Every submitted list passes through History351.filterFor before diffing, and each
 * new view holder registers its parent with History351.
 */
package com.dorvera.tv.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.utils.History351
import kotlin.ranges.coerceIn

class ContinueWatchingAdapter(
    private val onClick: (WatchHistoryItem) -> Unit,
    private val onDelete: (WatchHistoryItem) -> Unit
) : ListAdapter<WatchHistoryItem, ContinueWatchingAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<WatchHistoryItem>() {
            // Entries with the same contentId count as the same card even when their progress
            // changed. areContentsTheSame then decides whether the card is rebound.
            override fun areItemsTheSame(a: WatchHistoryItem, b: WatchHistoryItem) =
                a.contentId == b.contentId

            override fun areContentsTheSame(a: WatchHistoryItem, b: WatchHistoryItem) = a == b
        }
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbnail: ImageView = view.findViewById(R.id.ivContinueThumbnail)
        val tvTitle: TextView = view.findViewById(R.id.tvContinueTitle)
        val tvTime: TextView = view.findViewById(R.id.tvContinueTime)
        val tvType: TextView = view.findViewById(R.id.tvContinueType)
        val pbProgress: ProgressBar = view.findViewById(R.id.pbContinueProgress)
        val btnDelete: ImageView = view.findViewById(R.id.btnContinueDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // This runs once for each created holder, not on every bind, with the parent RecyclerView
        // and this adapter.
        History351.register(parent, this)
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_continue_watching, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)

        holder.tvTitle.text = item.contentName
        holder.tvType.text = when (item.contentType) {
            "movie" -> "PELÍCULA"
            "series" -> "SERIE"
            else -> ""
        }

        // Mostrar progreso y tiempo restante
        val percent = if (item.durationSeconds > 0)
            (item.progressSeconds * 100 / item.durationSeconds).coerceIn(0, 100)
        else item.percent ?: 0

        // When a duration is known, the percent comes from seconds: 1800 of 5400 gives 33, clamped
        // to 0..100. Without a duration it uses the stored percent, or 0 when that is null.
        holder.pbProgress.progress = percent

        // Integer division gives whole minutes: 5400 - 1800 = 3600 s shows 60 min restantes. At 60
        // s or less it shows Continuar if playback has started. A duration of 0 makes the
        // remainder negative, so the same branch applies.
        val remaining = item.durationSeconds - item.progressSeconds
        holder.tvTime.text = if (remaining > 60) {
            "${remaining / 60} min restantes"
        } else if (item.progressSeconds > 0) {
            "Continuar"
        } else {
            ""
        }

        // Cargar thumbnail
        if (!item.contentLogo.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(item.contentLogo)
                .placeholder(R.drawable.bg_poster)
                .centerCrop()
                .into(holder.ivThumbnail)
        } else {
            // Clearing cancels any pending Glide load on this recycled view, so an earlier item's
            // logo cannot replace the placeholder.
            Glide.with(holder.itemView.context).clear(holder.ivThumbnail)
            holder.ivThumbnail.setImageResource(R.drawable.bg_poster)
        }

        // The listeners capture the item from this bind, so a recycled holder reports the entry it
        // shows now.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.btnDelete.setOnClickListener { onDelete(item) }
    }

    override fun submitList(list: List<WatchHistoryItem>?) {
        // Every list, null included, is filtered before it reaches the differ, so the cards show
        // the filtered result rather than the list the caller passed.
        super.submitList(History351.filterFor(this, list))
    }
}
