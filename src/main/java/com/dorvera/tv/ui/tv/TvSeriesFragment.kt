/*
 * Builds and runs the series tab of a TV screen inside a class that is handed its activity, root
 * view and data sources. load fills a leanback vertical grid with a hero row and then adds rows
 * for top 10, continue watching, favorites, recent additions, category chips and one row per
 * category, submitting a new snapshot after each row so the list grows as each query returns. The
 * hero cycles through recommendations on a timer until cancel is called. A slide-in category list
 * and an inline category grid with search sit over the content, and handleCategoryPanel and
 * handleBack let the host close them. load fills seriesCategories and favSeriesIds, which the
 * panel, the row-title handler and the favorites grid read later, so they are empty until load has
 * reached those steps.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TvSeriesFragment — pestaña Series de TvMainActivity.
 * Muestra filas de series reutilizando TvRowAdapter.
 */
class TvSeriesFragment(
    private val activity: AppCompatActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository,
    private val xtreamService: XtreamService,
    private val onSeriesClick: (SeriesEntity) -> Unit,
    private val onSeriesPlay: ((SeriesEntity) -> Unit)? = null,
) {
    /**
     * Replaced on every load call, and all row updates go through whichever adapter is current.
     */
    private var adapter: TvRowAdapter? = null
    private val repository = AppRepository(sessionManager)

    // Series hero
    private var heroRecs: List<Recommendation> = emptyList()
    /**
     * Position in heroRecs of the recommendation on screen, advanced modulo the list size by the
     * rotation loop.
     */
    private var heroIndex = 0
    /**
     * Rotation coroutine, kept so cancel can stop it; otherwise it runs for as long as the
     * activity's lifecycleScope does.
     */
    private var heroJob: Job? = null
    /**
     * This field and the hero view fields below stay null until the hero layout is bound and
     * wireHero runs, so hero updates made before that are skipped.
     */
    private var heroContainer: android.widget.FrameLayout? = null
    private var ivHero: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvRating: TextView? = null
    private var tvGenre: TextView? = null
    private var btnPlay: LinearLayout? = null
    private var btnInfo: LinearLayout? = null
    private var currentHeroRec: Recommendation? = null

    fun load() = activity.lifecycleScope.launch {
        val rv = view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)
        // Any exception while parsing the session's color string falls back to the fixed opaque
        // ARGB literal.
        val accentColor = try { android.graphics.Color.parseColor(sessionManager.primaryColor) } catch (e: Exception) { 0xFF2563EB.toInt() }
        adapter = TvRowAdapter(
            onLiveClick = { _ -> },
            onSeriesClick = { item -> openSeriesDetail(item) },
            onMovieClick = { _ -> },
            onRecommendationClick = { rec ->
                activity.lifecycleScope.launch {
                    // Only opens the detail when the recommended id is in the local cache, and
                    // does nothing otherwise.
                    cacheRepository.getSeriesByIds(listOf(rec.contentId)).firstOrNull()?.let { openSeriesDetail(it) }
                }
            },
            onContinueClick = { item -> Navigation355.openHistory(this@TvSeriesFragment, item) },
            onSeriesCategoryClick = { cat -> openCategoryDetail(cat) },
            onRowTitleClick = { row ->
                val cat = seriesCategories.find { it.categoryName == row.title }
                    ?: com.dorvera.tv.data.local.SeriesCategoryEntity(mapOf("Recién agregadas" to "__recent__", "Mis favoritos" to "__favorites__")[row.title] ?: row.title, row.title, 0)
                openCategoryDetail(cat)
            },
            onFirstCardLeft = { rowTitle -> showCategoryPanel(rowTitle) },
            accentColor = accentColor,
            onRowUp = { linearIndex ->
                val grid = view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)
                if (linearIndex <= 1) { grid?.setSelectedPositionSmooth(0); grid?.post { btnPlay?.requestFocus() } }
                else { grid?.setSelectedPositionSmooth(linearIndex - 1) }
            },
            heroLayoutRes = R.layout.item_tv_hero_series,
            onHeroBound = { v -> wireHero(v) },
        )
        rv.adapter = adapter
        rv.clipChildren = false
        // Converts 4 dp of row spacing to pixels; at density 2.0 that is 8 px.
        val _d = activity.resources.displayMetrics.density; rv.setItemSpacing((4 * _d).toInt())
        rv.focusScrollStrategy = androidx.leanback.widget.BaseGridView.FOCUS_SCROLL_ALIGNED
        rv.windowAlignment = androidx.leanback.widget.BaseGridView.WINDOW_ALIGN_LOW_EDGE
        // With low-edge alignment, the focused row is placed at 40 percent of the window height
        // instead of at the key line.
        rv.windowAlignmentOffsetPercent = 40f
        rv.setWindowAlignmentPreferKeyLineOverLowEdge(false)

        val rows = mutableListOf<TvContentRow>()

        // HERO
        rows += TvContentRow("", TvRowType.HERO, emptyList())
        // The empty hero row is shown before any network call so the hero layout can bind and call
        // wireHero while the data loads.
        adapter?.submitRows(rows.toList())

        // Cargar hero
        val heroResult = repository.getRecommendations("series")
        // Stays empty when the request fails or returns no recommendations, and then the hero
        // never rotates.
        heroRecs = if (heroResult is com.dorvera.tv.data.repository.Result.Success &&
            heroResult.data.recommendations.isNotEmpty()) {
            heroResult.data.recommendations
        } else emptyList()
        if (heroRecs.isNotEmpty()) {
            currentHeroRec = heroRecs[0]
            updateHeroViews()
            heroJob = activity.lifecycleScope.launch {
                // The first change comes after 6 s and later ones every 7 s. With 3
                // recommendations the index goes 1, 2, 0 at 6 s, 13 s and 20 s.
                delay(6000)
                while (true) {
                    heroIndex = (heroIndex + 1) % heroRecs.size
                    currentHeroRec = heroRecs[heroIndex]
                    // Fades the hero image out over 400 ms, swaps the text and image in the end
                    // action, then fades back in over 400 ms.
                    ivHero?.animate()?.alpha(0f)?.setDuration(400)
                        ?.withEndAction { updateHeroViews(); ivHero?.animate()?.alpha(1f)?.setDuration(400)?.start() }?.start()
                    delay(7000)
                }
            }
        }

        // Top 10 Series
        if (heroResult is com.dorvera.tv.data.repository.Result.Success && heroResult.data.recommendations.isNotEmpty()) {
            // Uses the same recommendation result as the hero, limited to its first 10 items.
            rows += TvContentRow("Top 10 Series", TvRowType.TOP10_SERIES, heroResult.data.recommendations.take(10))
            // Each submit passes a copy, so rows added later do not change a list the adapter
            // already holds.
            adapter?.submitRows(rows.toList())
        }

        // Continuar viendo
        val continueResult = repository.getContinueWatching()
        if (continueResult is com.dorvera.tv.data.repository.Result.Success) {
            // Keeps only entries whose contentType is "series", and a null item list counts as
            // empty.
            val items = continueResult.data.items?.filter { it.contentType == "series" } ?: emptyList()
            if (items.isNotEmpty()) {
                rows += TvContentRow("Continuar viendo", TvRowType.CONTINUE, items)
                adapter?.submitRows(rows.toList())
            }
        }

        // Favoritos
        val favResult = repository.getFavorites()
        if (favResult is com.dorvera.tv.data.repository.Result.Success) {
            val favIds = favResult.data.favorites?.filter { it.contentType == "series" }?.map { it.contentId }?.toMutableSet() ?: mutableSetOf()
            // Kept so the favorites category grid can reuse these ids without asking the server
            // again.
            favSeriesIds = favIds
            if (favIds.isNotEmpty()) {
                val favSeries = cacheRepository.getSeriesByIds(favIds.toList())
                if (favSeries.isNotEmpty()) {
                    rows += TvContentRow("Mis favoritos", TvRowType.SERIES, favSeries)
                    adapter?.submitRows(rows.toList())
                }
            }
        }

        // Recientes
        val recent = cacheRepository.getRecentSeries(20)
        if (recent.isNotEmpty()) {
            rows += TvContentRow("Recién agregadas", TvRowType.SERIES, recent)
            adapter?.submitRows(rows.toList())
        }

        // Categorías chips
        val categories = cacheRepository.getSeriesCategories()
        seriesCategories = categories
        if (categories.isNotEmpty()) {
            rows += TvContentRow("Categorías", TvRowType.SERIES_CATEGORIES, categories)
            adapter?.submitRows(rows.toList())
        }

        // Filas por categoría
        for (cat in categories) {
            val series = cacheRepository.getSeriesByCategory(cat.categoryId)
            if (series.isNotEmpty()) {
                // One row per category, capped at 15 series, and empty categories get no row.
                // Queries run one after another, so rows show up in category order.
                rows += TvContentRow(cat.categoryName, TvRowType.SERIES, series.take(15))
                adapter?.submitRows(rows.toList())
            }
        }
    }

    /**
     * Declared here but set at construction like the other properties, then filled by load and
     * searched by name when a row title or the panel is used.
     */
    private var seriesCategories: List<com.dorvera.tv.data.local.SeriesCategoryEntity> = emptyList()
    private var favSeriesIds: Set<String> = mutableSetOf()
    /**
     * Runs every time the hero layout is bound, so the stored views always point at the latest
     * bound hero.
     */
    private fun wireHero(v: View) {
        heroContainer = v as? android.widget.FrameLayout
        ivHero = v.findViewById(R.id.tvSeriesHeroImage)
        tvTitle = v.findViewById(R.id.tvSeriesHeroTitle)
        tvRating = v.findViewById(R.id.tvSeriesHeroRating)
        tvGenre = v.findViewById(R.id.tvSeriesHeroGenre)
        btnPlay = v.findViewById(R.id.tvSeriesBtnPlay)
        btnInfo = v.findViewById(R.id.tvSeriesBtnInfo)

        btnPlay?.setOnClickListener { playCurrentHero() }
        btnInfo?.setOnClickListener { playCurrentHero() }

        // DPAD_UP on either hero button moves focus to the activity's series tab and consumes the
        // key.
        val upToMenu = View.OnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                activity.findViewById<View>(R.id.tvTabSeries)?.requestFocus()
                true
            } else false
        }
        btnPlay?.setOnKeyListener(upToMenu)
        btnInfo?.setOnKeyListener(upToMenu)
        // Covers a hero bound after the recommendations arrived, which fills it with the current
        // one at once.
        currentHeroRec?.let { updateHeroViews() }
    }

    fun openSeriesDetailDirectStable(series: SeriesEntity) {
        TvSeriesDetailActivity.start(activity, series)
    }

    // Panel de categorías
    private val catDetailPanel: android.widget.FrameLayout = view.findViewById(R.id.tvSeriesCatDetailPanel)
    private var categoryPanelVisible = false

    /**
     * Builds a new adapter from the current seriesCategories each time, with currentRowTitle
     * passed in so it can mark the row the user came from.
     */
    fun showCategoryPanel(currentRowTitle: String = "") {
        val panel = view.findViewById<android.widget.LinearLayout>(R.id.tvSeriesCategoryPanel)
        val rvCatList = view.findViewById<RecyclerView>(R.id.tvSeriesCategoryList)
        val catAdapter = TvSeriesPanelCategoryAdapter(
            seriesCategories,
            currentRowTitle,
            onClick = { cat ->
                closeCategoryPanel()
                openCategoryDetail(cat)
            },
            onClose = { closeCategoryPanel() }
        )
        rvCatList.layoutManager = LinearLayoutManager(activity)
        rvCatList.adapter = catAdapter
        panel.visibility = View.VISIBLE
        // Starts 320 dp to the left, off screen, and slides in over 200 ms.
        panel.translationX = -320f * activity.resources.displayMetrics.density
        panel.animate().translationX(0f).setDuration(200).start()
        categoryPanelVisible = true
        // It is -1 for rows that are not categories, such as "Mis favoritos", and then the list is
        // not scrolled.
        val idx = seriesCategories.indexOfFirst { it.categoryName == currentRowTitle }
        // Posted so scrolling and focus happen after the new adapter has laid out its items.
        rvCatList.post {
            if (idx >= 0) rvCatList.scrollToPosition(idx)
            rvCatList.requestFocus()
        }
        // Back, Escape and DPAD_RIGHT on the panel close it and consume the key.
        panel.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                 keyCode == android.view.KeyEvent.KEYCODE_ESCAPE ||
                 keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT)) {
                closeCategoryPanel()
                true
            } else false
        }
    }

    private fun closeCategoryPanel() {
        val panel = view.findViewById<android.widget.LinearLayout>(R.id.tvSeriesCategoryPanel)
        panel.animate().translationX(-320f * activity.resources.displayMetrics.density).setDuration(180)
            .withEndAction { panel.visibility = View.GONE }.start()
        // Cleared at once rather than at the end of the animation, so a second back press during
        // the slide-out is not consumed by handleCategoryPanel.
        categoryPanelVisible = false
        view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)?.requestFocus()
    }

    /**
     * Returns true only when it closed the panel, so the host can tell the key was used.
     */
    fun handleCategoryPanel(): Boolean {
        return if (categoryPanelVisible) { closeCategoryPanel(); true } else false
    }

    // Inline category detail
    fun openCategoryDetailDirectStable(cat: SeriesCategoryEntity) {
        // A new detail layout is inflated on every call and is attached only after removeAllViews
        // below, so one detail is shown at a time.
        val detailView = android.view.LayoutInflater.from(activity)
            .inflate(R.layout.fragment_tv_series_category, catDetailPanel, false)
        val tvCatTitle = detailView.findViewById<TextView>(R.id.tvSeriesCatTitle)
        val tvCount    = detailView.findViewById<TextView>(R.id.tvSeriesCatCount)
        val grid       = detailView.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesCatGrid)
        val etSearch   = detailView.findViewById<EditText>(R.id.tvSeriesCatSearch)
        val btnBack    = detailView.findViewById<ImageView>(R.id.tvSeriesCatBtnBack)

        tvCatTitle.text = cat.categoryName

        val accentColor = try { android.graphics.Color.parseColor(sessionManager.primaryColor) } catch (e: Exception) { 0xFF2563EB.toInt() }
        val cols = 7
        val hSpacing = (10 * activity.resources.displayMetrics.density).toInt()
        val gridAdapter = TvCatGridAdapter(emptyList(), accentColor, cols,
            onLeftEdge = { etSearch.requestFocus() },
            onClick = { item -> if (item is com.dorvera.tv.data.local.SeriesEntity) openSeriesDetail(item) }
        )
        grid.setNumColumns(cols)
        grid.horizontalSpacing = hSpacing
        grid.verticalSpacing = (18 * activity.resources.displayMetrics.density).toInt()
        grid.adapter = gridAdapter

        // Calcular ancho del poster
        grid.post {
            // Poster width is the grid's inner width minus six gaps, split across 7 columns. For a
            // 1800 px grid with no padding and 20 px spacing: (1800 − 120) / 7 = 240 px. Before
            // layout the width is 0, the result is negative and nothing is set.
            val usable = grid.width - grid.paddingLeft - grid.paddingRight - (cols - 1) * hSpacing
            if (usable > 0) gridAdapter.posterW = usable / cols
        }

        // Shared by the search watcher and the loading coroutine, and empty until loading ends, so
        // searches before then show no results.
        var allSeries: List<com.dorvera.tv.data.local.SeriesEntity> = emptyList()

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                // An empty query shows everything, and otherwise names are matched by substring
                // without regard to case.
                gridAdapter.update(if (q.isEmpty()) allSeries else allSeries.filter { it.name.contains(q, ignoreCase = true) })
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        etSearch.setOnKeyListener { _, code, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN && code == android.view.KeyEvent.KEYCODE_DPAD_LEFT) { btnBack.requestFocus(); true } else false
        }
        btnBack.setOnClickListener { closeCategoryDetail() }
        // From the back button, Back or Escape closes the detail, DOWN goes to the grid and RIGHT
        // goes to the search field.
        btnBack.setOnKeyListener { _, code, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (code) {
                android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent.KEYCODE_ESCAPE -> { closeCategoryDetail(); true }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> { grid.requestFocus(); true }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { etSearch.requestFocus(); true }
                else -> false
            }
        }
        grid.setOnKeyListener { _, code, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                (code == android.view.KeyEvent.KEYCODE_BACK || code == android.view.KeyEvent.KEYCODE_ESCAPE)) {
                closeCategoryDetail(); true
            } else false
        }
        // Bloquear sidebar
        view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)?.descendantFocusability =
            android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
        (activity as? com.dorvera.tv.ui.tv.TvMainActivity)?.setNavFocusBlocked(true)

        catDetailPanel.removeAllViews()
        catDetailPanel.addView(detailView)
        catDetailPanel.visibility = View.VISIBLE
        detailView.alpha = 0f
        detailView.animate().alpha(1f).setDuration(200).start()
        // Delayed 100 ms so the newly added grid is attached before taking focus, and repeated
        // after the data loads.
        grid.postDelayed({ grid.requestFocus() }, 100)

        // Cargar series
        activity.lifecycleScope.launch {
            // "__recent__" asks for 100 recent series. "__favorites__" uses the ids stored by load
            // and calls the server only when that set is empty. Any other id is read from the
            // category cache.
            allSeries = when (cat.categoryId) {
                "__recent__" -> cacheRepository.getRecentSeries(100)
                "__favorites__" -> {
                    if (favSeriesIds.isEmpty()) {
                        val r = repository.getFavorites()
                        if (r is com.dorvera.tv.data.repository.Result.Success)
                            favSeriesIds = r.data.favorites?.filter { it.contentType == "series" }?.map { it.contentId }?.toMutableSet() ?: mutableSetOf()
                    }
                    cacheRepository.getSeriesByIds(favSeriesIds.toList())
                }
                else -> cacheRepository.getSeriesByCategory(cat.categoryId)
            }
            tvCount.text = "${allSeries.size} series"
            gridAdapter.update(allSeries)
            // Focus is requested again after the update so it lands on the filled grid.
            grid.postDelayed({ grid.requestFocus() }, 100)
        }
    }

    private fun closeCategoryDetail() {
        // Undoes both focus blocks set when the detail was opened, before the fade starts.
        view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)?.descendantFocusability =
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        (activity as? com.dorvera.tv.ui.tv.TvMainActivity)?.setNavFocusBlocked(false)
        catDetailPanel.animate().alpha(0f).setDuration(180)
            .withEndAction { catDetailPanel.visibility = View.GONE; catDetailPanel.alpha = 1f; catDetailPanel.removeAllViews()
                view.findViewById<androidx.leanback.widget.VerticalGridView>(R.id.tvSeriesContent)?.requestFocus() }.start()
    }

    fun handleBack(): Boolean {
        // Returns true only when an open detail was closed, so the host handles Back in all other
        // cases.
        return if (catDetailPanel.visibility == View.VISIBLE) { closeCategoryDetail(); true } else false
    }

    private fun updateHeroViews() {
        val rec = currentHeroRec ?: return
        tvTitle?.text = rec.contentName
        // Blank unless the rating is positive. It is formatted with one decimal in the default
        // locale, so 7.46 gives "★ 7.5", or "★ 7,5" where the locale uses a comma.
        tvRating?.text = rec.tmdbRating?.let { if (it > 0) "★ " + "%.1f".format(it) else "" } ?: ""
        tvGenre?.text = rec.tmdbGenres ?: ""
        val img = if (!rec.contentBackdrop.isNullOrEmpty()) rec.contentBackdrop else rec.contentLogo
        // Skips the image binding until the hero layout has been bound.
        if (ivHero == null) return
        com.dorvera.tv.utils.ContentUi351.bindTv(this@TvSeriesFragment)
    }

    private fun playCurrentHero() {
        val rec = currentHeroRec ?: return
        activity.lifecycleScope.launch {
            // Looks the series up in the local cache by the recommendation's id, and nothing opens
            // if it is not cached.
            val series = cacheRepository.getSeriesByIds(listOf(rec.contentId)).firstOrNull()
            if (series != null) openSeriesDetail(series)
        }
    }

    private suspend fun openHistorySeries(item: com.dorvera.tv.data.model.WatchHistoryItem) {
        if (item.contentType != "series") return
        val seriesName = item.contentName.substringBefore(" - T").trim()
        val series = cacheRepository.getRecentSeries(500).firstOrNull { it.name.trim() == seriesName }
            ?: cacheRepository.getRecentSeries(500).firstOrNull { item.contentName.startsWith(it.name) }
        series?.let { openSeriesDetail(it) }
    }

    /**
     * Stops only the hero rotation, and views and other launched coroutines are left as they are.
     */
    fun cancel() { heroJob?.cancel() }

    fun openCategoryDetail(cat: com.dorvera.tv.data.local.SeriesCategoryEntity) {
        // Hands this class, the category and the name of openCategoryDetailDirectStable to
        // LiveStateGuard.guarded instead of calling that method here.
        com.dorvera.tv.utils.LiveStateGuard.guarded(this, cat, "openCategoryDetailDirectStable")
    }

    fun openSeriesDetail(item: SeriesEntity) {
        // Same pattern as openCategoryDetail, passing the name of openSeriesDetailDirectStable.
        com.dorvera.tv.utils.LiveStateGuard.guarded(this, item, "openSeriesDetailDirectStable")
    }


}
