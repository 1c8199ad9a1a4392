/*
 * Shows episode cards in a RecyclerView, each with a season/episode label, title, duration,
 * thumbnail and watched progress. Callers replace the whole list through submitEpisodes.
 * progressMap is read only while a row binds, so a new map appears only after rows rebind. A click
 * and a D-pad center or Enter press both call the same onClick callback with the episode.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.ui.series.EpisodeItem

/**
 * Adaptador de episodios para Android TV.
 *
 *  • Barra de progreso e indicador "en progreso" cuando el episodio ya fue empezado
 *  • Escala y elevación cuando el foco llega al item
 */
class TvEpisodeAdapter(
    private val onClick: (EpisodeItem) -> Unit
) : RecyclerView.Adapter<TvEpisodeAdapter.VH>() {

    private val episodes = mutableListOf<EpisodeItem>()

    // episodeId → segundos reproducidos
    var progressMap: Map<Int, Int> = emptyMap()

    /**
     * Replaces the list and redraws every row, with no diffing, so the caller's list is copied
     * rather than kept.
     */
    fun submitEpisodes(list: List<EpisodeItem>) {
        episodes.clear()
        episodes.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_episode, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(episodes[position])

    // ─────────────────────────────────────────────────────────────────────
    // ViewHolder
    // ─────────────────────────────────────────────────────────────────────

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {

        private val ivThumb:      ImageView  = v.findViewById(R.id.ivTvEpisodeThumbnail)
        private val tvNum:        TextView   = v.findViewById(R.id.tvTvEpisodeNumber)
        private val tvTitle:      TextView   = v.findViewById(R.id.tvTvEpisodeTitle)
        private val tvDuration:   TextView   = v.findViewById(R.id.tvTvEpisodeDuration)
        private val progressBar:  ProgressBar = v.findViewById(R.id.tvEpisodeProgress)
        private val tvInProgress: TextView   = v.findViewById(R.id.tvEpisodeInProgress)

        // Holders are recycled, so the listeners and progress visibility are set again on every
        // bind.
        fun bind(ep: EpisodeItem) {
            // ── Texto ──
            tvNum.text      = "T${ep.seasonNum} · E${ep.episodeNum}"
            tvTitle.text    = ep.title
            tvDuration.text = ep.duration ?: ""

            // ── Miniatura ──
            if (!ep.thumbnail.isNullOrEmpty()) {
                Glide.with(itemView.context)
                    .load(ep.thumbnail)
                    .centerCrop()
                    .into(ivThumb)
            }

            // ── Indicador de progreso ──
            val watchedSecs = progressMap[ep.episodeId] ?: 0
            // Any positive watched time shows the bar and label. For 600 s watched of "45:00"
            // (2700 s), 600*100/2700 gives 22 by integer division.
            if (watchedSecs > 0) {
                progressBar.visibility  = View.VISIBLE
                tvInProgress.visibility = View.VISIBLE

                val totalSecs = parseDuration(ep.duration)
                if (totalSecs > 0) {
                    // coerceIn keeps the bar at 100 when the watched time exceeds the parsed
                    // length.
                    val pct = (watchedSecs * 100 / totalSecs).coerceIn(0, 100)
                    progressBar.progress = pct
                }
            } else {
                progressBar.visibility  = View.GONE
                tvInProgress.visibility = View.GONE
            }

            // ── Click ──
            itemView.setOnClickListener { onClick(ep) }

            // ── Foco: ligera escala + elevación ──────────────────────────
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate()
                    .scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(150).start()
                // Elevation changes at once, while the 1.06 scale animates over 150 ms.
                v.elevation = if (hasFocus) 16f else 2f
            }
            // Only ACTION_DOWN is consumed, and the matching key-up returns false.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                     keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onClick(ep); true
                } else false
            }
        }

        /** Convierte "HH:MM:SS" o "MM:SS" a segundos totales */
        private fun parseDuration(duration: String?): Int {
            // "1:02:03" gives 3723 and "45:00" gives 2700. A single part, more than three parts or
            // a non-number gives 0, since NumberFormatException is caught.
            if (duration.isNullOrEmpty()) return 0
            return try {
                val parts = duration.split(":")
                when (parts.size) {
                    3 -> parts[0].toInt() * 3600 + parts[1].toInt() * 60 + parts[2].toInt()
                    2 -> parts[0].toInt() * 60 + parts[1].toInt()
                    else -> 0
                }
            } catch (_: Exception) { 0 }
        }
    }
}
