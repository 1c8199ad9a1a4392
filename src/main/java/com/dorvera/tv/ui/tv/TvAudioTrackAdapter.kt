/*
 * Shows a fixed list of audio tracks and marks the one whose id equals currentId with a visible
 * check, white text and an accent-tinted icon. Each row reports a click through onSelect. Back,
 * D-pad left and escape key presses close the list through onClose. The adapter never changes
 * currentId, so the marked track stays the same for the life of this adapter.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R

class TvAudioTrackAdapter(
    private val tracks: List<AudioTrackItem>,
    private val currentId: Int,
    private val onSelect: (AudioTrackItem) -> Unit,
    private val onClose: () -> Unit
) : RecyclerView.Adapter<TvAudioTrackAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName  = v.findViewById<TextView>(R.id.tvAudioTrackName)
        private val ivIcon  = v.findViewById<ImageView>(R.id.tvAudioTrackIcon)
        private val ivCheck = v.findViewById<ImageView>(R.id.tvAudioTrackCheck)

        fun bind(track: AudioTrackItem) {
            tvName.text = track.name
            // Selection is computed once at bind time, and the focus listener below reuses this
            // value.
            val isSelected = track.id == currentId
            ivCheck.visibility = if (isSelected) View.VISIBLE else View.GONE
            tvName.setTextColor(if (isSelected) Color.WHITE else 0xFFAAAAAA.toInt())
            ivIcon.setColorFilter(if (isSelected) 0xFF2563EB.toInt() else 0xFF555555.toInt())

            itemView.setOnClickListener { onSelect(track) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                itemView.setBackgroundColor(if (hasFocus) 0x1A2563EB else Color.TRANSPARENT)
                // Focus turns unselected text white and returns it to grey on blur, while selected
                // rows stay white either way.
                tvName.setTextColor(if (isSelected || hasFocus) Color.WHITE else 0xFFAAAAAA.toInt())
            }
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK,
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_ESCAPE -> { onClose(); true }
                        else -> false
                    }
                } else false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_audio_track, parent, false))

    override fun onBindViewHolder(holder: VH, pos: Int) = holder.bind(tracks[pos])
    override fun getItemCount() = tracks.size
}
