/*
 * Shows a TV detail screen for one series. Header data comes from intent extras, and then one
 * coroutine fetches favorites, continue-watching history and the series detail, in that order. It
 * uses them to fill a season list and a horizontal episode list. Saved progress is narrowed to
 * this series' episodes and decides the resume button label, the starting season, the scroll
 * position and whether the delete button shows. Episode clicks and the resume button both go
 * through playEpisode, which builds the player intent from the season shown. D-pad listeners move
 * focus between the action buttons and the episode list.
 */
package com.dorvera.tv.ui.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.patch.ClassicParental358
import com.dorvera.tv.ui.series.EpisodeItem
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.PlayerSeriesBrowserHelper
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch

class TvSeriesDetailActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var xtreamService: XtreamService
    private lateinit var cacheRepository: CacheRepository

    private lateinit var repository: AppRepository
    /**
     * Holds the episodes of the season currently shown. playEpisode looks up the clicked episode's
     * index in it and sends it to the player as the playlist, so it must be reassigned whenever
     * the season changes.
     */
    private var allEpisodes  = listOf<EpisodeItem>()
    /**
     * Starts empty and is replaced once the series detail loads, with progress filtered to this
     * series. The delete button removes entries from it, and the episode adapter is handed this
     * same map instance.
     */
    private var progressMap  = mutableMapOf<Int, Int>()   // episodeId -> resumeSeconds
    private var isFavorite   = false
    /**
     * Filled the same way from history. playEpisode prefers this value over the episode's own
     * container extension when it builds the stream URL.
     */
    private var episodeExtMap = mutableMapOf<Int, String>() // episodeId -> extension

    companion object {
        private const val EXTRA_SERIES_ID = "series_id"
        private const val EXTRA_NAME      = "name"
        private const val EXTRA_COVER     = "cover"
        private const val EXTRA_PLOT      = "plot"
        private const val EXTRA_GENRE     = "genre"
        private const val EXTRA_RATING    = "rating"
        private const val EXTRA_EPISODE_ID = "active_episode_id"

        // Public entry point that doesn't start the activity itself: it hands off to
        // ClassicParental358.openTv with the companion as the first argument. The default of -1
        // means no episode to preselect.
        fun start(context: Context, series: SeriesEntity, activeEpisodeId: Int = -1) {
            ClassicParental358.openTv(this, context, series, activeEpisodeId)
        }

        // Builds the launch intent directly from the series entity. onCreate reads the same keys
        // back, with 0 and -1 as the defaults for the series and episode ids.
        fun startClassicDirect358(context: Context, series: SeriesEntity, activeEpisodeId: Int) {
            val i = Intent(context, TvSeriesDetailActivity::class.java).apply {
                putExtra(EXTRA_SERIES_ID, series.seriesId)
                putExtra(EXTRA_NAME, series.name)
                putExtra(EXTRA_COVER, series.cover)
                putExtra(EXTRA_PLOT, series.plot)
                putExtra(EXTRA_GENRE, series.genre)
                putExtra(EXTRA_RATING, series.rating)
                putExtra(EXTRA_EPISODE_ID, activeEpisodeId)
            }
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_series_detail)

        // These objects are created per activity instance and must be set before any coroutine or
        // listener below uses them.
        sessionManager = SessionManager(this)
        xtreamService   = XtreamService(sessionManager)
        cacheRepository = CacheRepository(this, xtreamService)
        repository      = AppRepository(sessionManager)

        val seriesId     = intent.getIntExtra(EXTRA_SERIES_ID, 0)
        val name         = intent.getStringExtra(EXTRA_NAME) ?: ""
        val cover        = intent.getStringExtra(EXTRA_COVER)
        val plot         = intent.getStringExtra(EXTRA_PLOT)
        val genre        = intent.getStringExtra(EXTRA_GENRE)
        val rating       = intent.getStringExtra(EXTRA_RATING)
        val activeEpisodeId = intent.getIntExtra(EXTRA_EPISODE_ID, -1)

        // Views
        val ivCover       = findViewById<ImageView>(R.id.tvSeriesDetailCover)
        val ivBg          = findViewById<ImageView>(R.id.tvSeriesDetailBg)
        val tvTitle       = findViewById<TextView>(R.id.tvSeriesDetailTitle)
        val tvRating      = findViewById<TextView>(R.id.tvSeriesDetailRating)
        val tvGenre       = findViewById<TextView>(R.id.tvSeriesDetailGenre)
        val tvPlot        = findViewById<TextView>(R.id.tvSeriesDetailPlot)
        val btnResume     = findViewById<LinearLayout>(R.id.tvSeriesDetailBtnResume)
        val btnFav        = findViewById<LinearLayout>(R.id.tvSeriesDetailBtnFav)
        val btnBack       = findViewById<LinearLayout>(R.id.tvSeriesDetailBtnBack)
        val btnDelete     = findViewById<LinearLayout>(R.id.tvSeriesDetailBtnDelete)
        val btnResumeText = findViewById<TextView>(R.id.tvSeriesDetailBtnResumeText)
        val favIcon       = findViewById<ImageView>(R.id.tvSeriesDetailFavIcon)
        val rvSeasons     = findViewById<RecyclerView>(R.id.tvSeriesDetailSeasons)
        val rvEpisodes    = findViewById<RecyclerView>(R.id.tvSeriesDetailEpisodes)

        // Fill header
        tvTitle.text   = name
        // Example: rating "7.5" shows "★ 7.5", while a null, empty or "0" rating leaves the label
        // blank.
        tvRating.text  = if (!rating.isNullOrEmpty() && rating != "0") "★ $rating" else ""
        tvGenre.text   = genre ?: ""
        tvPlot.text    = plot ?: "Sinopsis no disponible para este título."

        // Both images load the same URL. With no cover, they keep whatever the layout gives them.
        if (!cover.isNullOrEmpty()) {
            Glide.with(this).load(cover).centerCrop().into(ivCover)
            Glide.with(this).load(cover).centerCrop().into(ivBg)
        }

        // Back button click
        btnBack.setOnClickListener { finish() }

        // D-pad down from the action buttons moves to the episode list
        val focusDown = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                rvEpisodes.requestFocus()
                true
            } else false
        }
        // One shared listener serves all four buttons. It consumes only the key-down of DPAD_DOWN,
        // so other keys keep their normal focus handling.
        btnResume.setOnKeyListener(focusDown)
        btnFav.setOnKeyListener(focusDown)
        btnBack.setOnKeyListener(focusDown)
        btnDelete.setOnKeyListener(focusDown)

        // Going up from the episode list prefers the resume button and falls back to back when
        // resume is hidden. Only the key-down of DPAD_UP is consumed.
        rvEpisodes.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (btnResume.visibility == View.VISIBLE) {
                    btnResume.requestFocus()
                } else {
                    btnBack.requestFocus()
                }
                true
            } else false
        }

        // Request focus on first action button after layout
        btnBack.post {
            // Posted so it runs after the first layout pass, when views can take focus. The
            // coroutine later posts its own focus request to the resume button, which runs after
            // this one.
            if (btnResume.visibility == View.VISIBLE) btnResume.requestFocus()
            else btnBack.requestFocus()
        }

        // The fetches below run one after another, so a slow favorites call delays the history and
        // detail loading. The coroutine is tied to the activity lifecycle.
        lifecycleScope.launch {
            // Check if this series is a favorite
            val favResult = repository.getFavorites()
            if (favResult is Result.Success) {
                val favs = favResult.data.favorites
                // A match needs both the id as a string and the type "series"; a null favorites
                // list counts as not a favorite. If the fetch fails, the icon keeps its initial
                // tint.
                isFavorite = favs?.any { it.contentId == seriesId.toString() && it.contentType == "series" } ?: false
                updateFavIcon(favIcon)
            }

            // Check history for progress using the continue-watching API
            val allProgressMap = mutableMapOf<Int, Int>()
            val allEpisodeExtMap = mutableMapOf<Int, String>()
            val histResult = repository.getContinueWatching()
            if (histResult is Result.Success) {
                val items = histResult.data.items
                // Keeps only series entries with positive progress. Entries whose content id isn't
                // numeric are skipped, and a missing extension defaults to "mp4". History spans
                // every series, so these maps are filtered again once the detail arrives.
                items?.filter { it.contentType == "series" && it.progressSeconds > 0 }
                    ?.forEach { item ->
                        val epId = item.contentId.toIntOrNull() ?: return@forEach
                        allProgressMap[epId]     = item.progressSeconds
                        allEpisodeExtMap[epId]   = item.episodeExt ?: "mp4"
                    }
            }

            // Load series detail
            btnResume.visibility = View.VISIBLE
            btnResumeText.text = if (allEpisodeExtMap != null) "Reanudar" else "Reproducir"
            btnDelete.visibility = View.GONE
            // The resume button is shown and focused before the detail request, so focus has a
            // target while loading.
            btnResume.post { btnResume.requestFocus() }

            // If the detail is null or has no seasons, nothing below runs: no episode list is set
            // up and the resume button gets no click listener.
            val detail = xtreamService.getSeriesDetail(seriesId)

            if (detail != null && detail.seasons.isNotEmpty()) {
                PlayerSeriesBrowserHelper.rememberSeriesDetail(detail)

                // ── Filter progress to THIS series only ──────────────────────
                val episodeIds = detail.episodesBySeason.values.flatten().map { it.episodeId }.toSet()
                // Example: if history holds episodes 12 and 99 and this series contains only 12,
                // then only 12 survives in both maps.
                progressMap    = allProgressMap.filterKeys    { it in episodeIds }.toMutableMap()
                episodeExtMap  = allEpisodeExtMap.filterKeys  { it in episodeIds }.toMutableMap()

                // ── Button: show "Reanudar" only after real playback progress ────
                val hasRealProgress = progressMap.values.any { it > 0 }

                if (hasRealProgress) {
                    // Picks the first episode with progress in the season map's iteration order,
                    // not the most recently watched one.
                    val lastWatched = detail.episodesBySeason.values.flatten().firstOrNull { it.episodeId in progressMap }
                    btnResumeText.text = if (lastWatched != null)
                        "Reanudar T${lastWatched.seasonNum}·E${lastWatched.episodeNum}"
                    else "Reanudar"
                    // Delete is offered only when this series has progress to remove.
                    btnDelete.visibility = View.VISIBLE
                } else {
                    btnResumeText.text = "Reproducir"
                    btnDelete.visibility = View.GONE
                }

                // Episodes adapter with progress map
                val epAdapter = TvEpisodeAdapter { ep -> playEpisode(ep, cover, name) }
                // The adapter shares this map instance, so later removals by the delete button
                // change the same map it reads.
                epAdapter.progressMap = progressMap
                rvEpisodes.layoutManager = LinearLayoutManager(this@TvSeriesDetailActivity, LinearLayoutManager.HORIZONTAL, false)
                rvEpisodes.adapter = epAdapter

                // ── Determine initial season ──────────────────────────────
                val targetSeason: Int = when {
                    // Priority order: an explicit episode id from the intent wins, then the first
                    // season holding an in-progress episode, then the first listed season.
                    // Example: activeEpisodeId 42 found in season 2 opens season 2; if 42 is in no
                    // season, the first season is used.
                    activeEpisodeId > 0 -> {
                        detail.episodesBySeason.entries.firstOrNull { (_, eps) ->
                            eps.any { it.episodeId == activeEpisodeId }
                        }?.key ?: detail.seasons.first()
                    }
                    hasRealProgress -> {
                        detail.episodesBySeason.entries.firstOrNull { (_, eps) ->
                            eps.any { it.episodeId in progressMap }
                        }?.key ?: detail.seasons.first()
                    }
                    else -> detail.seasons.first()
                }

                // Falls back to an empty list when the season has no entry in the episode map.
                val initialEps = detail.episodesBySeason[targetSeason] ?: emptyList()
                epAdapter.submitEpisodes(initialEps)
                allEpisodes = initialEps

                // Scroll to the first in-progress episode
                val focusIndex = initialEps.indexOfFirst { it.episodeId in progressMap }
                // Scrolls only and does not move focus. Nothing happens when no episode in this
                // season has progress.
                if (focusIndex >= 0) rvEpisodes.scrollToPosition(focusIndex)

                // ── Resume button ─────────────────────────────────────────
                btnResume.setOnClickListener {
                    // hasRealProgress is captured once at load, but the target is searched in the
                    // season shown at click time. After switching to a season without progress, it
                    // falls back to that season's first episode.
                    val targetEp = (if (hasRealProgress) {
                        allEpisodes.firstOrNull { it.episodeId in progressMap }
                    } else null) ?: allEpisodes.firstOrNull()
                    targetEp?.let { ep -> playEpisode(ep, cover, name) }
                }

                // Seasons adapter
                val seasonAdapter = TvSeasonAdapter(detail.seasons, targetSeason) { selectedSeason ->
                    val eps = detail.episodesBySeason[selectedSeason] ?: emptyList()
                    // allEpisodes must follow the selected season so that the player playlist
                    // matches the visible list.
                    epAdapter.progressMap = progressMap
                    epAdapter.submitEpisodes(eps)
                    allEpisodes = eps
                }
                rvSeasons.layoutManager = LinearLayoutManager(this@TvSeriesDetailActivity, LinearLayoutManager.HORIZONTAL, false)
                rvSeasons.adapter = seasonAdapter
            }
        }

        // Favorite button
        btnFav.setOnClickListener {
            lifecycleScope.launch {
                // The local flag is flipped after the call whatever it returns, and the icon
                // follows that flag.
                repository.toggleFavorite(seriesId.toString(), "series", name, cover)
                isFavorite = !isFavorite
                updateFavIcon(favIcon)
            }
        }

        // Delete series from history button
        btnDelete.setOnClickListener {
            lifecycleScope.launch {
                // Delete ALL episodes of this series from history
                val episodeIds = progressMap.keys.toList()
                episodeIds.forEach { epId ->
                    repository.deleteFromHistory(epId.toString())
                    progressMap.remove(epId)
                }
                btnResumeText.text = "Reproducir"
                btnDelete.visibility = View.GONE
                // The label, visibility and toast are updated once all requests have returned.
                Toast.makeText(this@TvSeriesDetailActivity, "Eliminado de Continuar viendo", Toast.LENGTH_SHORT).show()
                btnBack.requestFocus()
            }
        }

        // Both binders receive the activity after all header data and listeners are set.
        ContentUi351.bindSeriesSimilar(this)
        ContentUi351.bindDetailSimilar(this)
    }

    /**
     * Only the icon tint changes; 0xFFFFFFFF is opaque white for the non-favorite state.
     */
    private fun updateFavIcon(favIcon: ImageView) {
        if (isFavorite) {
            favIcon.setColorFilter(0xFFEF4444.toInt())
        } else {
            favIcon.setColorFilter(0xFFFFFFFF.toInt())
        }
    }

    private fun playEpisode(ep: EpisodeItem, cover: String?, seriesName: String) {
        // Runs before the intent is built, so it also happens when the resume dialog is later
        // cancelled.
        Navigation355.rememberEpisode(this, ep)
        val ext       = episodeExtMap[ep.episodeId] ?: ep.containerExtension
        val streamUrl = xtreamService.getSeriesStreamUrl(ep.episodeId, ext)
        // Example: progressMap {12: 300} gives resume 300 for episode 12, so the dialog appears;
        // an episode missing from the map gives 0 and starts at once.
        val resume    = progressMap[ep.episodeId]?.toLong() ?: 0L
        // This is -1 when the episode isn't in allEpisodes.
        val idx       = allEpisodes.indexOfFirst { it.episodeId == ep.episodeId }

        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("stream_url",  streamUrl)
            putExtra("content_id",  ep.episodeId.toString())
            putExtra("content_name", "$seriesName - T${ep.seasonNum}·E${ep.episodeNum}")
            putExtra("content_type", "series")
            putExtra("content_logo", cover ?: "")
            putExtra("is_live",     false)
            putExtra("resume_seconds", resume.toInt())
            // These three arrays are built from allEpisodes in the same order, so one index points
            // to the same episode in each.
            putExtra("episode_ids",  allEpisodes.map { it.episodeId }.toIntArray())
            putExtra("episode_exts", allEpisodes.map { it.containerExtension }.toTypedArray())
            putExtra("episode_names",
                allEpisodes.map { "$seriesName - T${it.seasonNum}·E${it.episodeNum}" }.toTypedArray()
            )
            putExtra("episode_current", idx)
            putExtra("series_cover",    cover ?: "")
        }
        // Runs after all extras above are set, so the helper sees the complete intent.
        PlayerSeriesBrowserHelper.enrichIntent(intent, ep.episodeId)
        if (resume > 0) {
            AlertDialog.Builder(this)
                .setTitle("Continuar viendo")
                .setMessage("Tienes un punto de reproducción guardado. ¿Cómo deseas reproducir?")
                .setPositiveButton("Reanudar") { _, _ -> startActivity(intent) }
                .setNegativeButton("Desde el inicio") { _, _ ->
                    intent.putExtra("resume_seconds", 0)
                    // "From the start" overwrites resume_seconds on the same intent before
                    // launching. Cancelling the dialog launches nothing.
                    startActivity(intent)
                }
                .setCancelable(true)
                .show()
        } else {
            startActivity(intent)
        }
    }

    /**
     * Back and Escape both finish the screen directly and report the key as handled; other keys
     * get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                finish(); true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
