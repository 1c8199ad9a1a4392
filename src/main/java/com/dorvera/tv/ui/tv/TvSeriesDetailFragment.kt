/*
 * Fills a series detail panel inside a given TV screen view from a SeriesEntity, then fetches its
 * seasons and episodes through XtreamService in the activity's lifecycle scope. Text and backdrop
 * are set at once from the entity. The episode row is wired to an empty adapter first, and is
 * filled when the detail arrives. Episode taps and the back control are passed out through the
 * constructor callbacks.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.ui.series.EpisodeAdapter
import com.dorvera.tv.ui.series.EpisodeItem
import com.dorvera.tv.ui.series.SeasonAdapter
import com.dorvera.tv.utils.ContentUi351
import kotlinx.coroutines.launch

/**
 * Contiene la lógica del panel de detalle de serie de la pantalla Android TV.
 */
class TvSeriesDetailFragment(
    private val activity: AppCompatActivity,
    private val view: View,
    private val series: SeriesEntity,
    private val xtreamService: XtreamService,
    private val onEpisodeClick: (EpisodeItem) -> Unit,
    private val onBack: () -> Unit
) {
    /** Rellena el panel de detalle y carga temporadas y episodios. */
    fun load() {
        // Every lookup is used with ?. below, so a layout lacking one of these ids skips that
        // piece instead of crashing.
        val ivBackdrop   = view.findViewById<ImageView>(R.id.tvDetailBackdrop)
        val tvTitle      = view.findViewById<TextView>(R.id.tvDetailSeriesTitle)
        val tvGenre      = view.findViewById<TextView>(R.id.tvDetailSeriesGenre)
        val tvPlot       = view.findViewById<TextView>(R.id.tvDetailSeriesPlot)
        val tvRating     = view.findViewById<TextView>(R.id.tvDetailSeriesRating)
        val rvSeasons    = view.findViewById<RecyclerView>(R.id.tvDetailSeasons)
        val rvEpisodes   = view.findViewById<RecyclerView>(R.id.tvDetailEpisodes)
        val btnBack      = view.findViewById<LinearLayout>(R.id.tvDetailBack)

        tvTitle?.text  = series.name
        tvGenre?.text  = series.genre ?: ""
        tvPlot?.text   = series.plot  ?: "Sinopsis no disponible para este título."
        // Rating shows only when non-empty and not "0": "7.5" becomes "★ 7.5", while null, "" or
        // "0" leave the field blank.
        tvRating?.text = series.rating?.takeIf { it.isNotEmpty() && it != "0" }
            ?.let { "★ $it" } ?: ""

        // Glide is only asked to load when a cover URL exists; otherwise the backdrop keeps what
        // the layout gives it.
        if (!series.cover.isNullOrEmpty()) {
            ivBackdrop?.let {
                Glide.with(activity).load(series.cover).centerCrop().into(it)
            }
        }

        btnBack?.setOnClickListener { onBack() }
        // Focus scales the back control to 105% over 150 ms and back to 100% when focus leaves,
        // the visual cue for D-pad selection.
        btnBack?.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.05f else 1f)
                .scaleY(if (hasFocus) 1.05f else 1f).setDuration(150).start()
        }

        // ── Serie Detail panel: Season + Episode lists ──────────────
        val episodeAdapter = EpisodeAdapter { ep -> onEpisodeClick(ep) }
        rvEpisodes?.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.HORIZONTAL, false
        )
        // The episode adapter is attached before the fetch so both the first-season submit and
        // later season clicks have a live target.
        rvEpisodes?.adapter = episodeAdapter

        activity.lifecycleScope.launch {
            // A null detail ends the coroutine, leaving the panel with text and image but no
            // seasons or episodes.
            val sd = xtreamService.getSeriesDetail(series.seriesId) ?: return@launch
            // With no seasons, no season list is set up and the episode row stays empty.
            if (sd.seasons.isNotEmpty()) {
                // The first season is shown by default; a season missing from episodesBySeason
                // gives an empty list rather than failing.
                episodeAdapter.submitEpisodes(sd.episodesBySeason[sd.seasons.first()] ?: emptyList())
                val seasonAdapter = SeasonAdapter(sd.seasons) { season ->
                    episodeAdapter.submitEpisodes(sd.episodesBySeason[season] ?: emptyList())
                }
                rvSeasons?.layoutManager = LinearLayoutManager(
                    activity, LinearLayoutManager.HORIZONTAL, false
                )
                rvSeasons?.adapter = seasonAdapter
            }
        }
        ContentUi351.bindSeriesSimilar(this)
        ContentUi351.bindDetailSimilar(this)
    }
}
