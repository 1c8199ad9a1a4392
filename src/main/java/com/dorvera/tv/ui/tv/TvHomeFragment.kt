/*
 * Builds a TV home screen as one vertical Leanback grid whose row 0 is a hero banner and whose
 * later rows are appended as each data source answers. load() runs in the activity's lifecycle
 * scope: it sets up the adapter and grid, picks hero recommendations (the banner list, else the
 * movies list), starts an 8-second rotation when there is more than one, then adds Top 10,
 * continue-watching and recent rows in a fixed order, skipping empty or failed sources. Hero views
 * exist only after the adapter binds row 0 and calls wireHero, so hero state is kept in fields and
 * applied from both sides. Hero buttons and recommendation clicks look ids up in the cache before
 * calling the movie or series callbacks.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.Home356
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// ── Home Fragment ─────────────────────────────────────────────

class TvHomeFragment(
    private val activity:         AppCompatActivity,
    private val view:            View,
    private val sessionManager:   SessionManager,
    private val repository:       AppRepository,
    private val cacheRepository:  CacheRepository,
    private val xtreamService:    XtreamService,
    private val onMovieClick:     (MovieEntity) -> Unit,
    private val onSeriesClick:    (SeriesEntity) -> Unit,
    private val onLiveClick:      (StreamEntity) -> Unit,
    private val onContinueClick:  ((WatchHistoryItem) -> Unit)? = null
) {
    /**
     * Position in heroRecs, advanced only by the rotation loop; the dots compare their child index
     * against it.
     */
    internal var heroIndex: Int = 0
    internal var heroRecs: List<Recommendation> = emptyList()
    /**
     * Stays null until load finds at least one recommendation; updateHeroViews, wireHero and
     * playCurrentHero do nothing while it is null.
     */
    internal var currentHeroRec: Recommendation? = null
    internal var btnPlay: LinearLayout? = null
    /**
     * Set only when heroRecs has more than one item.
     */
    private var heroJob: Job? = null

    // Hero via RecyclerView
    private var adapter: TvRowAdapter? = null

    // Hero views inyectadas como item del RecyclerView (wireHero).
    private var heroContainer: FrameLayout? = null
    /**
     * All hero view references are null until wireHero runs, and every use goes through safe
     * calls, so hero updates made before binding are no-ops.
     */
    private var ivHero: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvRating: TextView? = null
    private var tvGenre: TextView? = null
    private var btnInfo: LinearLayout? = null
    private var heroDots: LinearLayout? = null
    private var heroCollapsed: Boolean = false
    private var heroHeightPx: Int = 0

    init {
        // Registers this instance with Home356 at construction, before load can run.
        Home356.attachHero(this)
    }

    /**
     * Suspend calls inside run one after another, so rows appear in the order they are added, each
     * as soon as its source returns.
     */
    fun load() = activity.lifecycleScope.launch {
        // RecyclerView vertical con hero+rows como items. Hero = fila 0.
        val rv = view.findViewById<VerticalGridView>(R.id.tvRvContent)
        val rows = mutableListOf<TvContentRow>()

        // Color primario (azul por defecto si no se puede parsear).
        val primaryColor = try {
            // Any exception from parsing the session's color string falls back to the fixed blue.
            Color.parseColor(sessionManager.getPrimaryColor())
        } catch (e: Exception) {
            Color.parseColor("#2563eb")
        }

        adapter = TvRowAdapter(
            onMovieClick          = onMovieClick,
            onSeriesClick         = onSeriesClick,
            onLiveClick           = onLiveClick,
            onRecommendationClick = { rec ->
                activity.lifecycleScope.launch {
                    // Any contentType other than "movie" is treated as a series; an id missing
                    // from the cache gives null from firstOrNull and the click does nothing.
                    if (rec.contentType == "movie") {
                        cacheRepository.getMoviesByIds(listOf(rec.contentId)).firstOrNull()?.let { onMovieClick(it) }
                    } else {
                        cacheRepository.getSeriesByIds(listOf(rec.contentId)).firstOrNull()?.let { onSeriesClick(it) }
                    }
                }
            },
            onContinueClick       = { item -> onContinueClick?.invoke(item) },
            accentColor           = primaryColor,
            onRowUp               = { pos ->
                val rvContent = view.findViewById<VerticalGridView>(R.id.tvRvContent)
                if (pos <= 1) {
                    // Hero + primera fila visible → mostrar desde arriba
                    rvContent?.setSelectedPositionSmooth(0)
                    // Moving up from row 0 or 1 scrolls back to the hero and posts the focus
                    // request so it runs after the current event, landing on the play button; from
                    // a deeper row, e.g. position 4, selection moves to 3.
                    rvContent?.post {
                        // Re-focus al botón play del hero después del scroll
                        btnPlay?.requestFocus()
                    }
                } else {
                    // Las demás filas centradas con 1 anterior visible arriba
                    rvContent?.setSelectedPositionSmooth(pos - 1)
                }
            },
            heroLayoutRes         = R.layout.item_tv_hero_home,
            onHeroBound           = { heroView -> wireHero(heroView) }
        )
        rv.adapter = adapter
        rv.clipChildren = false
        val itemSpacingDp = 4
        // 4dp at density 2.0 gives 8px; toInt truncates fractions.
        rv.setItemSpacing((itemSpacingDp * activity.resources.displayMetrics.density).toInt())
        // These four settings decide where the focused row settles as D-pad focus moves; the
        // alignment offset is 40 percent of the grid.
        rv.setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ALIGNED)
        rv.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE)
        rv.setWindowAlignmentOffsetPercent(40f)
        rv.setWindowAlignmentPreferKeyLineOverLowEdge(false)

        // Fila 0 = hero (una sola item).
        rows.add(TvContentRow("", TvRowType.HERO, emptyList()))
        // The hero row goes in first so the banner shows before any request; each submit gets a
        // fresh copy through toList, so later rows.add calls never change a list the adapter
        // already holds.
        adapter?.submitRows(rows.toList())

        // Recomendaciones "banner" para el Hero Banner
        val bannerRecs = (repository.getRecommendations("banner") as? Result.Success)?.data?.recommendations
        // Non-Success results, null lists and empty lists all fall through to the movies list; if
        // that also yields nothing, heroRecs ends empty and no dots or rotation start.
        val recs = if (!bannerRecs.isNullOrEmpty()) {
            bannerRecs
        } else {
            // Fallback a películas
            val moviesRecs = (repository.getRecommendations("movies") as? Result.Success)?.data?.recommendations
            if (moviesRecs.isNullOrEmpty()) emptyList() else moviesRecs
        }
        // The hero list is whatever Home356.heroRows returns for recs, cast to a list of
        // Recommendation.
        heroRecs = Home356.heroRows(this@TvHomeFragment, recs) as List<Recommendation>
        if (heroRecs.isNotEmpty()) {
            currentHeroRec = heroRecs[0]
            // If row 0 is not bound yet, heroDots is null and this returns at once; wireHero
            // repeats the call after binding.
            buildDots(heroRecs.size)    // pinta los dots
            updateHeroViews(animate = false)
            // Auto-rotate
            if (heroRecs.size > 1) {
                heroJob = activity.lifecycleScope.launch {
                    while (isActive) {
                        delay(8000)
                        // With 3 items the index goes 0, 1, 2, 0 every 8 seconds until cancel() or
                        // the lifecycle scope ends the loop.
                        heroIndex = (heroIndex + 1) % heroRecs.size
                        currentHeroRec = heroRecs[heroIndex]
                        updateHeroViews(animate = true)
                    }
                }
                Home356.nativeHeroJob(this@TvHomeFragment, heroJob)
            }
        }

        // Top 10 Películas
        (repository.getRecommendations("movies") as? Result.Success)?.data?.recommendations?.takeIf { it.isNotEmpty() }
            ?.let {
            // Keeps at most the first 10 in returned order; "movies" is requested again here,
            // apart from the hero fallback.
            rows.add(TvContentRow("Top 10 Películas", TvRowType.TOP10_MOVIES, it.take(10)))
            adapter?.submitRows(rows.toList())
        }

        // Top 10 Series
        (repository.getRecommendations("series") as? Result.Success)?.data?.recommendations?.takeIf { it.isNotEmpty() }
            ?.let {
            rows.add(TvContentRow("Top 10 Series", TvRowType.TOP10_SERIES, it.take(10)))
            adapter?.submitRows(rows.toList())
        }

        // Continuar Viendo
        (repository.getContinueWatching() as? Result.Success)?.data?.let { it.items ?: emptyList() }?.takeIf { it.isNotEmpty() }?.let {
            // Null items are treated as empty, so the row is skipped.
            rows.add(TvContentRow("Continuar viendo", TvRowType.CONTINUE, it))
            adapter?.submitRows(rows.toList())
        }

        // Últimas Películas
        cacheRepository.getRecentMovies(20).takeIf { it.isNotEmpty() }?.let {
            // Recent rows read up to 20 items from the local cache and are added only when
            // non-empty.
            rows.add(TvContentRow("Últimas películas", TvRowType.MOVIES, it))
            adapter?.submitRows(rows.toList())
        }

        // Últimas Series
        cacheRepository.getRecentSeries(20).takeIf { it.isNotEmpty() }?.let {
            rows.add(TvContentRow("Últimas series", TvRowType.SERIES, it))
            adapter?.submitRows(rows.toList())
        }

    }

    /** Construye los dots paginadores del hero (1 por item). No agrega ninguno si count <= 1. */
    private fun buildDots(count: Int) {
        // Needs the hero bound; a count of 0 or 1 leaves the container empty.
        val container = heroDots ?: return
        container.removeAllViews()
        if (count <= 1) return   // ocultamos si no hay animación posible
        // At density 1.5, dots are 9px with 4px margins, since 4.5 truncates.
        val dotSize = (6 * activity.resources.displayMetrics.density).toInt()
        val dotMargin = (3 * activity.resources.displayMetrics.density).toInt()
        for (i in 0 until count) {
            val dot = View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).also {
                    it.marginStart = dotMargin; it.marginEnd = dotMargin
                }
                background = activity.getDrawable(
                    if (i == heroIndex) R.drawable.bg_tv_dot_active else R.drawable.bg_tv_dot_inactive
                )
            }
            container.addView(dot)
        }
    }

    /** Actualiza los dots paginadores según heroIndex actual. */
    private fun updateDots() {
        // Only restyles existing children and adds none, so it relies on buildDots having created
        // one dot per hero item.
        val c = heroDots ?: return
        for (i in 0 until c.childCount) {
            c.getChildAt(i).background = activity.getDrawable(
                if (i == heroIndex) R.drawable.bg_tv_dot_active else R.drawable.bg_tv_dot_inactive
            )
        }
    }

    /** Engancha las views del hero inyectadas y el foco. */
    private fun wireHero(v: View) {
        // Called through onHeroBound each time the adapter binds row 0; a rebind replaces every
        // stored view reference.
        heroContainer = v as? FrameLayout
        ivHero = v.findViewById(R.id.tvHeroImage)
        tvTitle = v.findViewById(R.id.tvHeroTitle)
        tvRating = v.findViewById(R.id.tvHeroRating)
        tvGenre = v.findViewById(R.id.tvHeroGenre)
        btnPlay = v.findViewById(R.id.tvBtnPlay)
        btnInfo = v.findViewById(R.id.tvBtnInfo)
        heroDots = v.findViewById(R.id.tvHeroDots)
        btnPlay?.setOnClickListener { playCurrentHero() }
        // Both buttons start playback of the current hero item.
        btnInfo?.setOnClickListener { playCurrentHero() }
        // DPAD UP desde botones → menú sidebar
        val upToMenu = View.OnKeyListener { _, kc, ev ->
            if (ev.action == KeyEvent.ACTION_DOWN && kc == KeyEvent.KEYCODE_DPAD_UP) {
                // Only the DOWN action of a D-pad up press is consumed; every other key returns
                // false so default focus handling goes on.
                activity.findViewById<View>(R.id.tvTabHome)?.requestFocus(); true
            } else false
        }
        btnPlay?.setOnKeyListener(upToMenu)
        btnInfo?.setOnKeyListener(upToMenu)
        // Estado inicial al hero ya seteado
        if (currentHeroRec != null) {
            // Restores dots and content when load chose a hero item before the hero row was bound.
            buildDots(heroRecs.size)
            updateHeroViews(animate = false)
        }
    }

    /** Actualiza las views GRANDES (hero) con el item actual. Llamo al rotar o al cargar. */
    private fun updateHeroViews(animate: Boolean) {
        val rec = currentHeroRec ?: return
        updateDots()   // actualiza el background de los dots
        if (animate) {
            // The image fades out for 350ms, the data is swapped at that point, then it fades back
            // in; the title fades on its own timing, so its new text appears while it is fading
            // back in.
            ivHero?.animate()?.alpha(0f)?.setDuration(350)?.withEndAction {
                applyHeroData(rec)
                ivHero?.animate()?.alpha(1f)?.setDuration(350)?.start()
            }?.start()
            tvTitle?.animate()?.alpha(0f)?.setDuration(200)?.withEndAction {
                tvTitle?.animate()?.alpha(1f)?.setDuration(300)?.start()
            }?.start()
        } else {
            applyHeroData(rec)
        }
    }

    /** Seta datos del item en views del hero (sin animación). */
    private fun applyHeroData(rec: Recommendation) {
        tvTitle?.text = rec.contentName
        val rating = rec.tmdbRating
        // A rating of 8.0 shows "★ 8.0"; null or zero gives empty text and the view is hidden; the
        // decimal separator follows the default locale.
        val ratingText = if (rating != null && rating > 0f) "★ ${String.format("%.1f", rating)}" else ""
        tvRating?.text = ratingText
        tvRating?.visibility = if (ratingText.isEmpty()) View.GONE else View.VISIBLE
        tvGenre?.text = rec.tmdbGenres ?: ""
        // Runs after the text fields are set, on every hero change.
        ContentUi351.bindTv(this@TvHomeFragment)
    }

    private fun playCurrentHero() {
        // Uses the same cache lookup as a recommendation click; nothing happens without a current
        // item or when the id is not cached.
        val rec = currentHeroRec ?: return
        activity.lifecycleScope.launch {
            if (rec.contentType == "movie") {
                cacheRepository.getMoviesByIds(listOf(rec.contentId)).firstOrNull()?.let { onMovieClick(it) }
            } else {
                cacheRepository.getSeriesByIds(listOf(rec.contentId)).firstOrNull()?.let { onSeriesClick(it) }
            }
        }
    }

    /** Cancela el loop del hero (auto-rotación). */
    fun cancel() { heroJob?.cancel() }
}
