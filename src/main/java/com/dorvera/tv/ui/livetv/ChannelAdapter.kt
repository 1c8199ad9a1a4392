/*
 * Lists Xtream live streams in one of two layouts, chosen at construction, and highlights the
 * stream whose id was last passed to setSelected. DiffUtil matches rows by streamId. setSelected
 * rebinds just the old and the new selected rows. onBindViewHolder sets the logo, the number, the
 * background, the play indicator and the text opacity depending on whether the row is selected. A
 * click only reports the stream to the caller.
 */
package com.dorvera.tv.ui.livetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.model.XtreamStream

/**
 * List de canais.
 * classic=true → item_channel_classic
 * classic=false → item_channel
 */
class ChannelAdapter(
    private val classic: Boolean = false,
    private val onClick: (XtreamStream) -> Unit
) : ListAdapter<XtreamStream, ChannelAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<XtreamStream>() {
            override fun areItemsTheSame(a: XtreamStream, b: XtreamStream) =
                a.streamId == b.streamId
            override fun areContentsTheSame(a: XtreamStream, b: XtreamStream) = a == b
        }
    }

    /**
     * -1 leaves every row unselected unless some stream actually has streamId -1.
     */
    private var selectedStreamId: Int = -1

    fun setSelected(streamId: Int) {
        // The old index is resolved before the field changes. Either index is -1 when that stream
        // is not in currentList, and then no row is notified. For example, moving from stream 7 to
        // stream 42 rebinds only those two rows.
        val oldIdx = currentList.indexOfFirst { it.streamId == selectedStreamId }
        val newIdx = currentList.indexOfFirst { it.streamId == streamId }
        selectedStreamId = streamId
        if (oldIdx >= 0) notifyItemChanged(oldIdx)
        if (newIdx >= 0) notifyItemChanged(newIdx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (classic) R.layout.item_channel_classic else R.layout.item_channel
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val selected = item.streamId == selectedStreamId

        holder.tvName.text = item.name
        // A null channel number shows as empty text rather than "null".
        holder.tvNum.text  = item.num?.toString() ?: ""

        // Loaded icons show the same default drawable while loading and on failure. centerInside
        // fits the whole logo without cropping.
        if (!item.streamIcon.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(item.streamIcon)
                .placeholder(R.drawable.bg_channel_logo)
                .error(R.drawable.bg_channel_logo)
                .centerInside()
                .into(holder.ivLogo)
        } else {
            // With no icon URL, any pending load for this recycled view is cancelled so the old
            // channel's logo cannot appear over the default one.
            Glide.with(holder.itemView.context).clear(holder.ivLogo)
            holder.ivLogo.setImageResource(R.drawable.bg_channel_logo)
        }

        // The selected state is set on the view in addition to the explicit background swap, the
        // play indicator and the text opacity.
        holder.itemView.isSelected = selected
        holder.itemView.background =
            if (selected) holder.itemView.context.getDrawable(R.drawable.bg_channel_item_selected)
            else          holder.itemView.context.getDrawable(R.drawable.bg_channel_item)

        holder.ivPlayIndicator.visibility = if (selected) View.VISIBLE else View.GONE

        holder.tvName.setTextColor(
            if (selected) holder.itemView.context.getColor(R.color.white)
            else holder.itemView.context.getColor(R.color.white)  // sempre branco
        )
        // Unselected names are dimmed to 85% opacity, and the selected name is fully opaque.
        holder.tvName.alpha = if (selected) 1f else 0.85f

        // The listener is set again on every bind, so a recycled row reports the stream it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Each view is looked up once, when the holder is created, not on each bind. The fields are
     * non-null, so the chosen layout must contain every one of these ids, liveDot included.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val ivLogo:          ImageView = v.findViewById(R.id.ivChannelLogo)
        val tvName:          TextView  = v.findViewById(R.id.tvChannelName)
        val tvNum:           TextView  = v.findViewById(R.id.tvChannelNum)
        val liveDot:         View      = v.findViewById(R.id.viewLiveDot)
        val ivPlayIndicator: ImageView = v.findViewById(R.id.ivPlayingIndicator)
    }
}
