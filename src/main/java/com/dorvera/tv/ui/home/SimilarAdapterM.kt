/*
 * A RecyclerView adapter that shows a row of movie posters and reports taps. submitList replaces
 * the whole list and redraws every item. Each bind loads the movie's streamIcon through Glide with
 * rounded corners and a placeholder, then sets the click handler.
 */
package com.dorvera.tv.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieEntity

class SimilarAdapterM(
    private var items: List<MovieEntity>,
    private val onClick: (MovieEntity) -> Unit,
) : RecyclerView.Adapter<SimilarAdapterM.VH>() {

    fun submitList(list: List<MovieEntity>) {
        items = list
        // Every visible item is rebound, because no diff is computed between the old list and the
        // new one.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_similar_m, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        private val img: ImageView = v.findViewById(R.id.ivSimilarPoster)

        fun bind(m: MovieEntity) {
            Glide.with(itemView)
                .load(m.streamIcon)
                .transform(RoundedCorners(14))
                .placeholder(R.drawable.bg_poster_rounded)
                .into(img)
            // The listener is set again on every bind, so a recycled holder reports the movie it
            // now shows.
            itemView.setOnClickListener { onClick(m) }
        }
    }
}
