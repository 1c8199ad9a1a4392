/*
 * Binds a fixed list of StreamEntity channels to rows that show a 1-based position number, a logo,
 * the name and a live dot, and tracks one selected channel by streamId. The selection changes in
 * one of two ways. setSelected rebinds every row, while a row click rebinds only the previous and
 * the new selected rows and then calls onClick. Focus changes scale the row and swap its
 * background, and losing focus falls back to the selection color captured at bind time.
 */
package com.dorvera.tv.ui.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.local.StreamEntity

/**
 * Lista de canais — linhas com número, logo, nome do canal e programa EPG atual.
 */
class TvChannelAdapter(
    private val channels: List<StreamEntity>,
    private val onClick: (StreamEntity) -> Unit
) : RecyclerView.Adapter<TvChannelAdapter.VH>() {

    /**
     * The value -1 means no channel is selected, which holds only as long as no stream uses -1 as
     * its streamId.
     */
    private var selectedId: Int = -1

    fun setSelected(id: Int) {
        selectedId = id
        // Every row is rebound because the old selection's position is not looked up here, so with
        // 50 channels all 50 rows refresh.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun getItemCount(): Int = channels.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvNumber: TextView = v.findViewById(R.id.tvChannelNumber)
        private val ivLogo: ImageView = v.findViewById(R.id.tvChannelLogo)
        private val tvName: TextView = v.findViewById(R.id.tvChannelName)
        private val tvEpg: TextView = v.findViewById(R.id.tvChannelEpgNow)
        private val liveDot: View = v.findViewById(R.id.tvChannelLiveDot)

        fun bind(ch: StreamEntity, position: Int) {
            // The number comes from the list position, not from any channel field, so position 0
            // shows "1".
            tvNumber.text = (position + 1).toString()
            tvName.text = ch.name
            // This is cleared on every bind, so a recycled row never keeps text left over from
            // another channel.
            tvEpg.text = ""
            liveDot.visibility = View.VISIBLE

            Glide.with(itemView)
                .load(ch.streamIcon)
                .placeholder(R.drawable.bg_channel_logo)
                .centerInside()
                .into(ivLogo)

            // This value is captured once per bind, and the focus listener below reuses it, so it
            // stays current only because every selection change triggers a rebind.
            val isSelected = ch.streamId == selectedId
            itemView.setBackgroundColor(
                if (isSelected) 0xFF1A2040.toInt() else 0x00000000
            )

            itemView.setOnClickListener {
                // The old row is located before selectedId is overwritten, and indexOfFirst gives
                // -1 when nothing was selected, so that refresh is skipped.
                val old = channels.indexOfFirst { it.streamId == selectedId }
                selectedId = ch.streamId
                if (old >= 0) notifyItemChanged(old)
                notifyItemChanged(position)
                onClick(ch)
            }

            itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate()
                    .scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(120).start()
                // Focus color takes precedence over selection, and losing focus restores either
                // the selection color or transparent.
                v.setBackgroundColor(
                    if (hasFocus) 0xFF1E2540.toInt()
                    else if (isSelected) 0xFF1A2040.toInt()
                    else 0x00000000
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tv_channel_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) =
        holder.bind(channels[position], position)
}
