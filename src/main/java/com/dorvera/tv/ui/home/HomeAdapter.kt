/*
 * Builds the home screen as a vertical list of rows: a rotating hero banner, a continue-watching
 * strip, recommendation strips, and movie and series sections. Each row hosts its own horizontal
 * RecyclerView with a child adapter. Rows arrive through submitItems, which passes them to
 * History351 and Home356 rather than writing the items list directly. getItemViewType,
 * onCreateViewHolder and onBindViewHolder share one set of numeric view-type codes. The hero
 * state, heroIndex and heroJob, is shared by bindHero's timer coroutine and the HeroTouch
 * listener; both change the index and request a rebind of the hero position.
 */
package com.dorvera.tv.ui.home

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.R
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.movies.MovieAdapter
import com.dorvera.tv.ui.series.SeriesAdapter
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.History351
import com.dorvera.tv.utils.Home356

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Row adapters call these callbacks; onRecommendationClick defaults to a no-op, so hero and top-10
 * taps do nothing unless the caller supplies one.
 */
class HomeAdapter(
    private val onMovieClick: (MovieEntity) -> Unit,
    private val onSeriesClick: (SeriesEntity) -> Unit,
    val onRecommendationClick: (Recommendation) -> Unit = {},
    private val onContinueClick: (WatchHistoryItem) -> Unit,
    val onContinueDelete: (WatchHistoryItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Rows are read by position in getItemViewType and onBindViewHolder, so this list must match
    // what RecyclerView was last notified of.
    private val items = mutableListOf<HomeItem>()
    // The timer increments this without bound, but it is only read modulo the recommendation
    // count: heroIndex 7 with 3 recommendations shows index 1.
    private var heroIndex = 0
    // Holds at most one pending auto-advance, because each bindHero cancels the previous job
    // before launching another.
    private var heroJob: Job? = null
    // The Main dispatcher makes the delayed notifyItemChanged run on the UI thread.
    private val scope = CoroutineScope(Dispatchers.Main)

    // Stops only the hero timer; the scope stays usable, so a later bindHero starts a new timer.
    fun cancelJobs() { heroJob?.cancel() }

    // These codes must agree with onCreateViewHolder: 2 and 3 both become Top10VH, and 4 and 5
    // fall to the else branch as SectionVH.
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is HomeItem.Hero              -> 0
        is HomeItem.ContinueWatching  -> 1
        is HomeItem.RecommendedMovies -> 2
        is HomeItem.RecommendedSeries -> 3
        is HomeItem.MovieSection      -> 4
        is HomeItem.SeriesSection     -> 5
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Hands parent and this adapter to History351 on every view-holder creation, not once per
        // list.
        History351.register(parent, this)
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            0    -> HeroVH(inf.inflate(R.layout.item_home_hero, parent, false))
            1    -> ContinueVH(inf.inflate(R.layout.item_continue_watching_row, parent, false))
            // Top10VH and SectionVH inflate the same section layout and hold the same views; they
            // differ only by class, which the casts in onBindViewHolder rely on.
            2, 3 -> Top10VH(inf.inflate(R.layout.item_home_section, parent, false))
            else -> SectionVH(inf.inflate(R.layout.item_home_section, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast assumes the holder was created for this item's view type; a mismatched code in
        // getItemViewType would throw ClassCastException here.
        when (val item = items[position]) {
            is HomeItem.Hero              -> bindHero(holder as HeroVH, item, position)
            is HomeItem.ContinueWatching  -> bindContinue(holder as ContinueVH, item)
            is HomeItem.RecommendedMovies -> bindTop10Movies(holder as Top10VH, item)
            is HomeItem.RecommendedSeries -> bindTop10Series(holder as Top10VH, item)
            is HomeItem.MovieSection      -> bindMovieSection(holder as SectionVH, item)
            is HomeItem.SeriesSection     -> bindSeriesSection(holder as SectionVH, item)
        }
    }

    inner class HeroVH(view: View) : RecyclerView.ViewHolder(view) {
        val ivHero    : ImageView = view.findViewById(R.id.ivHero)
        val tvTitle   : TextView  = view.findViewById(R.id.tvHeroTitle)
        val tvGenre   : TextView  = view.findViewById(R.id.tvHeroGenre)
        val tvRating  : TextView  = view.findViewById(R.id.tvHeroRating)
    }
    inner class ContinueVH(view: View) : RecyclerView.ViewHolder(view) {
        val rvContinue: RecyclerView = view.findViewById(R.id.rvContinueWatching)
    }
    inner class Top10VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle : TextView     = view.findViewById(R.id.tvSectionTitle)
        val btnMore : ImageView    = view.findViewById(R.id.btnSectionMore)
        val rvItems : RecyclerView = view.findViewById(R.id.rvSectionItems)
    }
    inner class SectionVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle : TextView     = view.findViewById(R.id.tvSectionTitle)
        val btnMore : ImageView    = view.findViewById(R.id.btnSectionMore)
        val rvItems : RecyclerView = view.findViewById(R.id.rvSectionItems)
    }

    // Shows the recommendation chosen by heroIndex and schedules the next one. An empty list
    // leaves the views as they were and starts no timer.
    private fun bindHero(holder: HeroVH, item: HomeItem.Hero, pos: Int) {
        if (item.recommendations.isEmpty()) return
        val rec = item.recommendations[heroIndex % item.recommendations.size]
        holder.tvTitle.text  = rec.contentName
        holder.tvGenre.text  = rec.tmdbGenres ?: ""
        // A null or non-positive rating shows nothing; 7.5 shows "★ 7.5".
        holder.tvRating.text = if ((rec.tmdbRating ?: 0f) > 0f) "★ ${rec.tmdbRating}" else ""
        // The backdrop is preferred, with the logo as the fallback.
        val url = rec.contentBackdrop ?: rec.contentLogo
        if (!url.isNullOrEmpty()) holder.itemView.context
        holder.itemView.setOnClickListener { onRecommendationClick(rec) }
        // A fresh listener on each bind captures this position and the current list size, which it
        // uses to wrap swipes.
        holder.itemView.setOnTouchListener(HeroTouch(this, pos, item.recommendations.size))
        // Cancelling first keeps a single timer. The rebind from notifyItemChanged re-enters this
        // method and launches the next timer, so the carousel keeps cycling every 5 seconds.
        heroJob?.cancel()
        // advance the hero carousel after 5 seconds
        heroJob = scope.launch {
            delay(5000)
            heroIndex++
            notifyItemChanged(pos)
        }
        ContentUi351.bindHome(this, holder, item.recommendations, pos)
    }

    // ── Continue Watching — com Seguir + X deletar ───────────────────────
    private fun bindContinue(holder: ContinueVH, item: HomeItem.ContinueWatching) {
        // lateinit lets the delete callback refer to the adapter it is passed into.
        lateinit var adapter: ContinueWatchingAdapter
        adapter = ContinueWatchingAdapter(
            { onContinueClick(it) },
            { deleted ->
                onContinueDelete(deleted)
                // Runs after the outer callback. It filters the list this row was bound with using
                // equality, so every item equal to the deleted one is dropped.
                adapter.submitList(item.items.filter { it != deleted })
            }
        )
        holder.rvContinue.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvContinue.adapter = adapter
        adapter.submitList(item.items)
    }

    // A new child adapter and layout manager are created on every bind, so a recycled row rebuilds
    // its strip from scratch.
    private fun bindTop10Movies(holder: Top10VH, item: HomeItem.RecommendedMovies) {
        holder.tvTitle.text = item.title
        // Recommendation strips hide the more button, while the movie and series sections show it.
        holder.btnMore.visibility = View.GONE
        val adapter = Top10Adapter { onRecommendationClick(it) }
        holder.rvItems.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvItems.adapter = adapter
        adapter.submitList(item.recommendations)
    }

    // Binds the same way as bindTop10Movies, reading recommendations from a RecommendedSeries.
    private fun bindTop10Series(holder: Top10VH, item: HomeItem.RecommendedSeries) {
        holder.tvTitle.text = item.title
        holder.btnMore.visibility = View.GONE
        val adapter = Top10Adapter { onRecommendationClick(it) }
        holder.rvItems.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvItems.adapter = adapter
        adapter.submitList(item.recommendations)
    }

    private fun bindMovieSection(holder: SectionVH, item: HomeItem.MovieSection) {
        holder.tvTitle.text = item.title
        holder.btnMore.visibility = View.VISIBLE
        holder.btnMore.setOnClickListener { }
        val adapter = MovieAdapter({ onMovieClick(it) }, false)
        holder.rvItems.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvItems.adapter = adapter
        adapter.submitList(item.movies)
    }

    private fun bindSeriesSection(holder: SectionVH, item: HomeItem.SeriesSection) {
        holder.tvTitle.text = item.title
        holder.btnMore.visibility = View.VISIBLE
        holder.btnMore.setOnClickListener { }
        val adapter = SeriesAdapter({ onSeriesClick(it) }, false)
        holder.rvItems.layoutManager =
            LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        holder.rvItems.adapter = adapter
        adapter.submitList(item.series)
    }

    // Reads and writes the adapter's private hero state, which Kotlin allows from a nested class.
    class HeroTouch(
        private val adapter: HomeAdapter,
        private val position: Int,
        private val size: Int
    ) : View.OnTouchListener {
        private var downX = 0f
        /**
         * Returns true for every event, so this listener consumes the whole gesture; the view's
         * click handling happens only through performClick.
         */
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    // Touching the hero stops auto-advance until the next rebind.
                    adapter.heroJob?.cancel()
                }
                MotionEvent.ACTION_UP -> {
                    val diff = event.x - downX
                    // Horizontal movement under 40 pixels counts as a tap.
                    if (kotlin.math.abs(diff) < 40) {
                        view.performClick()
                    } else {
                        // A left swipe (negative diff) moves forward and a right swipe moves back,
                        // both wrapping. With size 3, index 2 forward gives 0, and index 0 back
                        // gives (0 - 1 + 3) % 3 = 2.
                        adapter.heroIndex = if (diff < 0) {
                            (adapter.heroIndex + 1) % size
                        } else {
                            (adapter.heroIndex - 1 + size) % size
                        }
                        // This rebind also restarts the 5-second timer that ACTION_DOWN cancelled.
                        adapter.notifyItemChanged(position)
                    }
                }
                // A cancelled gesture rebinds without changing the index, which restarts the
                // timer.
                MotionEvent.ACTION_CANCEL -> adapter.notifyItemChanged(position)
            }
            return true
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Passes this adapter and the RecyclerView to Home356 once the adapter is attached.
        Home356.attach(this, rv)
    }

    // The new list goes through History351.filterRows and then Home356.submit; this method does
    // not assign items itself.
    fun submitItems(newItems: List<HomeItem>) {
        Home356.submit(this, History351.filterRows(this, newItems))
    }
}
