/*
 * Shows each season number as a pill labelled "Temporada N" and highlights the one equal to the
 * adapter's selectedSeason. A click and a D-pad center or Enter press take the same path: they
 * store the season in that shared field, rebind every item so the highlight moves, and then pass
 * the season to onSelect. Focus changes only adjust alpha and scale.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.R

/**
 * TvSeasonAdapter.kt
 * Adaptador de temporadas para Android TV.
 *
 * Son simples pills (TextView) con fondo, foco y selección.
 */
class TvSeasonAdapter(
    private val seasons: List<Int>,
    initialSeason: Int = -1,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<TvSeasonAdapter.VH>() {

    /**
     * An initialSeason of zero or less falls back to the first listed season, or to 1 when the
     * list is empty. For example, seasons [3, 4] with the default -1 select 3. Any positive value
     * is kept as given.
     */
    private var selectedSeason: Int = if (initialSeason > 0) initialSeason
                                      else seasons.firstOrNull() ?: 1

    override fun getItemCount() = seasons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_season, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(seasons[position])
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvSeason: TextView = v.findViewById(R.id.tvSeasonLabel)

        fun bind(season: Int) {
            tvSeason.text = "Temporada $season"

            // This is captured at bind time, so the focus listener below uses the selection as it
            // was at the last rebind.
            val isSelected = season == selectedSeason
            itemView.setBackgroundResource(
                if (isSelected) R.drawable.bg_tv_btn_blue
                else R.drawable.bg_tv_btn_secondary
            )
            tvSeason.setTextColor(Color.WHITE)

            itemView.setOnClickListener {
                selectedSeason = season
                // A full rebind is needed because the previously highlighted pill must also be
                // rebound to get the secondary background back.
                notifyDataSetChanged()
                onSelect(season)
            }

            // Focus scale animation
            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.alpha = if (hasFocus || isSelected) 1.0f else 0.7f
                // Pills that are neither focused nor selected are dimmed to 0.7 alpha. Focus
                // scales a pill to 1.05 over 120 ms.
                v.animate()
                    .scaleX(if (hasFocus) 1.05f else 1.0f)
                    .scaleY(if (hasFocus) 1.05f else 1.0f)
                    .setDuration(120)
                    .start()
            }

            // This repeats the click path for remote keys. Only ACTION_DOWN of DPAD_CENTER or
            // ENTER is consumed; every other key or action returns false and falls through to
            // default handling.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                     keyCode == KeyEvent.KEYCODE_ENTER)) {
                    selectedSeason = season
                    notifyDataSetChanged()
                    onSelect(season)
                    true
                } else false
            }
        }
    }
}
