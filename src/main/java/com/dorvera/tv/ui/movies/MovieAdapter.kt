/*
 * Binds MovieEntity items into poster cards, inflating a grid or a list item layout depending on
 * the constructor flag. ListAdapter diffs each submitted list with DIFF, matching rows by streamId
 * and then comparing whole entities, so only changed cards rebind. Each bind sets the title, shows
 * or hides the rating block, loads or resets the poster through Glide, sets the click callback,
 * and finally passes the adapter, holder and position to ContentUi351.rankCard.
 */
package com.dorvera.tv.ui.movies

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
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.utils.ContentUi351

class MovieAdapter(
    private val onClick: (MovieEntity) -> Unit,
    private val useGridLayout: Boolean = false
) : ListAdapter<MovieEntity, MovieAdapter.VH>(DIFF) {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvRating: TextView = view.findViewById(R.id.tvRating)
        val layoutRating: View = view.findViewById(R.id.layoutRating)
    }

    /**
     * Read on every onCreateViewHolder call, but useGridLayout is a constructor val, so one
     * adapter always inflates the same layout.
     */
    private val layoutRes get() = if (useGridLayout) R.layout.item_movie_grid 
    else R.layout.item_movie

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.tvTitle.text = item.name

        // Rating
        val rating = item.rating
        // A null, empty or exactly "0" rating hides the whole rating layout; for example "7.5"
        // shows and "0" hides. Both branches set visibility because a recycled holder keeps the
        // previous card's state.
        if (!rating.isNullOrEmpty() && rating != "0") {
            holder.tvRating.text = item.rating
            holder.layoutRating.visibility = View.VISIBLE
        } else {
            holder.layoutRating.visibility = View.GONE
        }

        // Poster
        val posterUrl = item.streamIcon
        if (!posterUrl.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .load(posterUrl)
                .placeholder(R.drawable.bg_poster)
                .error(R.drawable.bg_poster)
                .centerCrop()
                .transform(RoundedCorners(16))
                .into(holder.ivPoster)
        } else {
            // Clearing cancels any pending Glide load on this recycled view, so an earlier poster
            // cannot arrive after the placeholder is set.
            Glide.with(holder.itemView.context).clear(holder.ivPoster)
            holder.ivPoster.setImageResource(R.drawable.bg_poster)
        }

        holder.itemView.setOnClickListener { onClick(item) }
        ContentUi351.rankCard(this, holder, position)
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<MovieEntity>() {
            override fun areItemsTheSame(old: MovieEntity, new: MovieEntity) = old.streamId == new.streamId
            override fun areContentsTheSame(old: MovieEntity, new: MovieEntity) = old == new
        }
    }
}
