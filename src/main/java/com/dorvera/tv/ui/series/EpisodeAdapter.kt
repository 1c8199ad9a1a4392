/*
 * Shows episodes as rows with a thumbnail, a season and episode label, a title and a duration, and
 * passes the tapped row's item to onClick. submitEpisodes replaces the whole list and rebinds
 * every row, and each bind fills a recycled holder from the item at its position.
 */
package com.dorvera.tv.ui.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R

class EpisodeAdapter(
    private val onClick: (EpisodeItem) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    private val episodes = mutableListOf<EpisodeItem>()

    fun submitEpisodes(list: List<EpisodeItem>) {
        episodes.clear()
        episodes.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ep = episodes[position]
        // Season 2, episode 5 gives "T2 · E5"; an empty title falls back to "Episodio 5" on the
        // next line.
        holder.tvNumber.text = "T${ep.seasonNum} · E${ep.episodeNum}"
        holder.tvTitle.text = ep.title.ifEmpty { "Episodio ${ep.episodeNum}" }
        holder.tvDuration.text = ep.duration ?: ""

        val thumb = ep.thumbnail
        if (!thumb.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(thumb)
                .placeholder(R.drawable.bg_poster)
                .centerCrop()
                .into(holder.ivThumbnail)
        } else {
            // Clearing cancels any load still pending for this recycled view, so an image from an
            // earlier row cannot land after the placeholder is set.
            Glide.with(holder.itemView.context).clear(holder.ivThumbnail)
            holder.ivThumbnail.setImageResource(R.drawable.bg_poster)
        }

        // Set on every bind, so a recycled row always reports the item it currently shows.
        holder.itemView.setOnClickListener { onClick(ep) }
    }

    override fun getItemCount() = episodes.size

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbnail: ImageView = view.findViewById(R.id.ivEpisodeThumbnail)
        val tvNumber: TextView = view.findViewById(R.id.tvEpisodeNumber)
        val tvTitle: TextView = view.findViewById(R.id.tvEpisodeTitle)
        val tvDuration: TextView = view.findViewById(R.id.tvEpisodeDuration)
    }
}
