/*
 * Builds the TV movies screen on a leanback vertical grid. load() first submits a lone hero row,
 * then awaits recommendations, favorites, continue-watching and cached movie data in turn,
 * resubmitting the growing row list after each step so rows appear progressively in a fixed order.
 * The hero row's views are captured when the adapter binds it, and a coroutine rotates the shown
 * recommendation until cancel() is called. A slide-in category panel and a full-screen category
 * grid with text search sit on top of the rows; opening one moves focus into it and closing it
 * hands focus back to the main grid. handleBack, handleCategoryPanel and handleMovieDetailBack
 * return whether they consumed a back press.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.LiveStateGuard
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════════════
// TvMoviesFragment — pantalla de Películas para TV
//   - Hero rotativo con recomendaciones
//   - Filas: Top 10, continuar viendo, favoritos, recientes, categorías
//   - Panel lateral de categorías
//   - Grid de categoría con búsqueda
// ═══════════════════════════════════════════════════════════════════════════
class TvMoviesFragment(
    private val activity: AppCompatActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository,
    private val xtreamService: XtreamService,
    private val onMovieClick: (MovieEntity) -> Unit,
    private val onMoviePlay: ((MovieEntity) -> Unit)? = null
) {
    /**
     * Supplies recommendations, favorites and continue-watching results, each as a Result that is
     * only used when it is Result.Success.
     */
    private val repository = AppRepository(sessionManager)

    /**
     * Stays null until load() runs, so earlier submitRows calls through the safe call do nothing.
     */
    private var adapter: TvRowAdapter? = null

    // Recomendaciones del hero
    private var heroRecs:       List<Recommendation> = emptyList()
    /**
     * The recommendation the hero shows; heroIndex points into heroRecs, and heroJob holds the
     * rotation coroutine so cancel() can stop it.
     */
    private var currentHeroRec: Recommendation?      = null
    private var heroIndex       = 0
    private var heroJob:        Job? = null

    private var heroHeightPx = 0
    private var heroCollapsed = false

    /**
     * Set by wireHero, and only when the bound hero root is a FrameLayout; otherwise null.
     */
    private var heroContainer: FrameLayout? = null

    // Vistas del hero
    private var ivHero:      ImageView? = null
    /**
     * These hero views are null until wireHero runs, and updateHeroViews writes to them through
     * safe calls, so it is harmless before binding.
     */
    private var tvTitle:     TextView?  = null
    private var tvRating:    TextView?  = null
    private var tvGenre:     TextView?  = null
    private var btnPlay:     LinearLayout? = null
    private var btnInfo:     LinearLayout? = null

    // Categorías cargadas
    private var movieCategories: List<MovieCategoryEntity> = emptyList()
    /**
     * Content ids of favorites whose contentType is "movie"; filled in load() and, when still
     * empty, refilled when the "__favorites__" category is opened.
     */
    private var movieFavoriteIds: MutableSet<String> = mutableSetOf()

    // Panel categoría (cuando el usuario abre el selector de categorías)
    private var categoryPanelVisible    = false
    private var filteredCategories: List<MovieCategoryEntity> = emptyList()

    /**
     * Runs in the activity's lifecycleScope and returns that Job. A row-title click looks up a
     * category by name, else builds one whose id comes from the title, e.g. "Mis favoritos"
     * becomes "__favorites__", which openCategoryDetailDirectStable then loads from favorites. Any
     * other unmatched title is used as its own id.
     */
    fun load(): Job = activity.lifecycleScope.launch {
        val rv = view.findViewById<VerticalGridView>(R.id.tvMoviesContent)

        // ── Paleta ────────────────────────────────────────────────────────────
        val primaryColor = try {
            // Any exception while parsing the session color falls back to the fixed color literal.
            android.graphics.Color.parseColor(sessionManager.primaryColor)
        } catch (e: Exception) { 0xFF2563EB.toInt() }

        // ── Adapter de filas ──────────────────────────────────────────────────
        adapter = TvRowAdapter(
            onMovieClick       = { item -> onMovieClick(item) },
            onSeriesClick      = { _ -> },
            onLiveClick        = { _ -> },
            onRecommendationClick = { rec ->
                activity.lifecycleScope.launch {
                    // A recommendation only has a content id, so the movie is looked up in the
                    // cache; if it is not cached, the click does nothing.
                    val movie = cacheRepository.getMoviesByIds(listOf(rec.contentId)).firstOrNull()
                    movie?.let { onMovieClick(it) }
                }
            },
            onContinueClick    = { w -> Navigation355.openHistory(this@TvMoviesFragment, w) },
            onCategoryClick    = { cat -> openCategoryDetail(cat) },
            onRowTitleClick    = { row ->
                // Busca la categoría por el título de la fila
                val cat = movieCategories.find { it.categoryName == row.title }
                    ?: MovieCategoryEntity(mapOf("Recién agregadas" to "__recent__", "Mis favoritos" to "__favorites__")[row.title] ?: row.title, row.title, 0)
                openCategoryDetail(cat)
            },
            onFirstCardLeft    = { currentRowTitle -> showCategoryPanel(currentRowTitle) },
            accentColor        = primaryColor,
            onRowUp            = { rowIdx ->
                val rv = view.findViewById<VerticalGridView>(R.id.tvMoviesContent)
                if (rowIdx <= 1) {
                    // Row 0 is the hero and row 1 the first content row, so moving up from either
                    // scrolls to the hero. The play button is focused in a post because it is only
                    // reachable once the hero is laid out.
                    rv?.setSelectedPositionSmooth(0)
                    rv?.post { btnPlay?.requestFocus() }
                } else {
                    // From any lower row, UP selects the row directly above.
                    rv?.setSelectedPositionSmooth(rowIdx - 1)
                }
            },
            heroLayoutRes      = R.layout.item_tv_hero_movies,
            onHeroBound        = { view -> wireHero(view) }
        )

        rv.adapter = adapter
        // Turning off child clipping lets cards draw outside their row bounds.
        rv.setClipChildren(false)
        // 4dp entre filas
        rv.setItemSpacing((4 * activity.resources.displayMetrics.density).toInt())
        // Keeps the focused row at the alignment line while scrolling, with the line set 40% up
        // from the low edge below.
        rv.focusScrollStrategy = VerticalGridView.FOCUS_SCROLL_ALIGNED
        rv.windowAlignment = VerticalGridView.WINDOW_ALIGN_LOW_EDGE
        // Foco alineado al 40% de la altura
        rv.windowAlignmentOffsetPercent = 40f
        rv.setWindowAlignmentPreferKeyLineOverLowEdge(false)

        // ── Fila 0: HERO BANNER ───────────────────────────────────────────────
        val rows = mutableListOf<TvContentRow>()
        // The hero row is submitted before any awaited call so it shows at once; onRowUp depends
        // on it staying at position 0.
        rows.add(TvContentRow("", TvRowType.HERO, emptyList()))
        adapter?.submitRows(rows.toList())

        // ── 2. Top 10 películas ───────────────────────────────────────────────
        val recResult = repository.getRecommendations("movies")
        // A failed or empty result leaves heroRecs empty, which skips the rotation entirely.
        heroRecs = when {
            recResult is Result.Success && recResult.data.recommendations.isNotEmpty() ->
                recResult.data.recommendations
            else -> emptyList()
        }
        if (heroRecs.isNotEmpty()) {
            currentHeroRec = heroRecs[0]
            updateHeroViews()
            // Launched as its own coroutine so load() can carry on adding rows while the hero
            // rotates.
            heroJob = activity.lifecycleScope.launch {
                delay(6_000)
                while (true) {
                    // Wraps around the list: with 3 recommendations the index goes 1, 2, 0, 1 and
                    // so on.
                    heroIndex = (heroIndex + 1) % heroRecs.size
                    currentHeroRec = heroRecs[heroIndex]
                    // The image fades out over 400 ms, then the hero texts and image are refreshed
                    // and it fades back in.
                    ivHero?.animate()?.alpha(0f)?.setDuration(400)?.withEndAction {
                        updateHeroViews()
                        ivHero?.animate()?.alpha(1f)?.setDuration(400)?.start()
                    }?.start()
                    tvTitle?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
                        tvTitle?.animate()?.alpha(1f)?.setDuration(300)?.start()
                    }?.start()
                    // After the first 6 s wait, each switch comes 7 s after the previous one,
                    // until heroJob is cancelled.
                    delay(7_000)
                }
            }
        }

        // ── 1. Favoritos del backend ──────────────────────────────────────────
        val favResult = repository.getFavorites()
        if (favResult is Result.Success) {
            // A null favorites list gives an empty set, so the favorites row below is skipped.
            movieFavoriteIds = favResult.data.favorites
                ?.filter { it.contentType == "movie" }
                ?.map { it.contentId }
                ?.toMutableSet() ?: mutableSetOf()
        }
        if (recResult is Result.Success && recResult.data.recommendations.isNotEmpty()) {
            // Uses the same recommendation list as the hero, capped at 10 items, or fewer if fewer
            // came back.
            val top10 = recResult.data.recommendations.take(10)
            rows.add(TvContentRow("Top 10 Películas", TvRowType.TOP10_MOVIES, top10))
            adapter?.submitRows(rows.toList())
        }

        // ── 3. Continuar viendo ───────────────────────────────────────────────
        val contResult = repository.getContinueWatching()
        if (contResult is Result.Success) {
            // Only entries whose contentType is "movie" are kept; a null list counts as empty.
            val items = contResult.data.items?.filter { it.contentType == "movie" } ?: emptyList()
            if (items.isNotEmpty()) {
                rows.add(TvContentRow("Continuar viendo", TvRowType.CONTINUE, items))
                adapter?.submitRows(rows.toList())
            }
        }

        // ── 4. Mis favoritos ──────────────────────────────────────────────────
        if (movieFavoriteIds.isNotEmpty()) {
            // Favorite ids are turned into movies from the cache, and the row is only added if
            // that lookup returns at least one movie.
            val favMovies = cacheRepository.getMoviesByIds(movieFavoriteIds.toList())
            if (favMovies.isNotEmpty()) {
                rows.add(TvContentRow("Mis favoritos", TvRowType.MOVIES, favMovies))
                adapter?.submitRows(rows.toList())
            }
        }

        // ── 6. Recién agregadas ───────────────────────────────────────────────
        val recentMovies = cacheRepository.getRecentMovies(20)
        if (recentMovies.isNotEmpty()) {
            rows.add(TvContentRow("Recién agregadas", TvRowType.MOVIES, recentMovies))
            adapter?.submitRows(rows.toList())
        }

        // ── 7. Categorías ─────────────────────────────────────────────────────
        movieCategories = cacheRepository.getMovieCategories()
        filteredCategories = movieCategories
        if (movieCategories.isNotEmpty()) {
            // Added only when the cache has categories; the same list feeds the side panel and the
            // per-category rows below.
            rows.add(TvContentRow("Categorías", TvRowType.MOVIE_CATEGORIES, movieCategories))
            adapter?.submitRows(rows.toList())
        }

        // ── 8. Películas por categoría (con preview de 15 items) ──────────────
        for (cat in movieCategories) {
            // One cache query per category, run one after another; each non-empty category adds a
            // row of at most 15 movies and resubmits the whole list.
            val movies = cacheRepository.getMoviesByCategory(cat.categoryId)
            if (movies.isNotEmpty()) {
                rows.add(TvContentRow(cat.categoryName, TvRowType.MOVIES, movies.take(15)))
                adapter?.submitRows(rows.toList())
            }
        }
    }

    fun openMovieDetailDirectStable(movie: MovieEntity) {
        // Reached through openMovieDetail, which passes this method's name to
        // LiveStateGuard.guarded.
        TvMovieDetailActivity.start(activity, movie)
    }


    // Cierra el detalle de película mostrado en el panel, si lo hay
    fun handleMovieDetailBack(): Boolean {
        // Only consumes BACK when the panel's first child holds a tvMovieDetailBtnPlay view, which
        // tells a movie detail apart from the category grid.
        if (catDetailPanel.visibility == View.VISIBLE &&
            catDetailPanel.getChildAt(0)?.findViewById<View>(R.id.tvMovieDetailBtnPlay) != null
        ) {
            // Returns true right away while the fade still runs; the end action resets alpha to 1
            // so the next view added to the panel is not invisible.
            catDetailPanel.animate().alpha(0f).setDuration(180).withEndAction {
                catDetailPanel.visibility = View.GONE
                catDetailPanel.alpha = 1f
                catDetailPanel.removeAllViews()
                view.findViewById<RecyclerView>(R.id.tvMoviesContent)?.requestFocus()
            }.start()
            return true
        }
        return false
    }

    // ─── Panel de categorías de Películas ─────────────────────────────────────
    fun showCategoryPanel(currentRowTitle: String = "") {
        // Does nothing if the layout lacks the panel or its list.
        val panel   = view.findViewById<LinearLayout>(R.id.tvMoviesCategoryPanel) ?: return
        val rvCat   = view.findViewById<RecyclerView>(R.id.tvMoviesCategoryList) ?: return

        // A new adapter is built on every open, so it always reflects the current movieCategories
        // and row title.
        val panelAdapter = TvMoviePanelCategoryAdapter(
            categories         = movieCategories,
            currentTitle       = currentRowTitle,
            onClick            = { cat ->
                closeCategoryPanel()
                openCategoryDetail(cat)
            },
            onClose            = { closeCategoryPanel() }
        )
        rvCat.layoutManager = LinearLayoutManager(activity)
        rvCat.adapter = panelAdapter

        // Animación entrar
        panel.visibility = View.VISIBLE
        // Starts one panel width to the left; if the panel has not been measured yet its width is
        // 0, so it appears without sliding.
        panel.translationX = -panel.width.toFloat()
        panel.animate().translationX(0f).setDuration(200).start()
        // Read by handleCategoryPanel to decide whether BACK closes the panel.
        categoryPanelVisible = true

        // Scroll a la categoría activa
        val scrollIdx = movieCategories.indexOfFirst { it.categoryName == currentRowTitle }
        // Deferred so the list has its adapter laid out before scrolling and taking focus.
        rvCat.post {
            if (scrollIdx >= 0) rvCat.scrollToPosition(scrollIdx)
            rvCat.requestFocus()
        }

        // BACK, ESCAPE y RIGHT cierran el panel
        panel.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // RIGHT also closes the panel; every other key, and every key-up, returns false so
                // the list handles it normally.
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ESCAPE,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { closeCategoryPanel(); return@setOnKeyListener true }
                }
            }
            false
        }
    }

    private fun closeCategoryPanel() {
        val panel = view.findViewById<LinearLayout>(R.id.tvMoviesCategoryPanel) ?: return
        // Slides out by a fixed 300 dp rather than its own width, e.g. -600 px at density 2; the
        // panel is only set to GONE once the animation ends.
        panel.animate().translationX(-300f * activity.resources.displayMetrics.density)
            .setDuration(180).withEndAction { panel.visibility = View.GONE }.start()
        // Cleared at once, so a second BACK during the slide-out is not consumed here.
        categoryPanelVisible = false
        // Devolver foco al rv
        view.findViewById<RecyclerView>(R.id.tvMoviesContent)?.requestFocus()
    }

    fun handleCategoryPanel(): Boolean {
        if (categoryPanelVisible) { closeCategoryPanel(); return true }
        return false
    }

    // ─── Detalle de categoría ─────────────────────────────────────────────────
    private val catDetailPanel: FrameLayout = view.findViewById(R.id.tvMoviesCatDetailPanel)

    /**
     * Inflated without attaching, so the view is only added to catDetailPanel after all listeners
     * are wired.
     */
    fun openCategoryDetailDirectStable(cat: MovieCategoryEntity) {
        // Inflar vista del fragment
        val catView = LayoutInflater.from(activity)
            .inflate(R.layout.fragment_tv_movie_category, catDetailPanel, false)

        // Referencias
        val tvTitle  = catView.findViewById<TextView>(R.id.tvMoviesCatTitle)
        val tvCount  = catView.findViewById<TextView>(R.id.tvMoviesCatCount)
        val grid     = catView.findViewById<VerticalGridView>(R.id.tvMoviesCatGrid)
        val etSearch = catView.findViewById<android.widget.EditText>(R.id.tvMoviesCatSearch)
        val btnBack  = catView.findViewById<android.widget.ImageView>(R.id.tvMoviesCatBtnBack)

        tvTitle.text = cat.categoryName

        // Color acento del tema
        val primaryColor = try {
            android.graphics.Color.parseColor(sessionManager.primaryColor)
        } catch (e: Exception) { 0xFF2563EB.toInt() }

        // Grid de 7 columnas
        val cols = 7
        // Starts empty and is filled once the coroutine below finishes; only MovieEntity clicks
        // open a detail.
        val gridAdapter = TvCatGridAdapter(
            emptyList(),
            primaryColor,
            cols,
            onLeftEdge   = { catView.findViewById<EditText>(R.id.tvMoviesCatSearch)?.requestFocus() },
            onClick      = { m -> if (m is MovieEntity) openMovieDetail(m) }
        )
        val density = activity.resources.displayMetrics.density
        // Column gap in px, e.g. 20 px at density 2; the same value is subtracted when sizing
        // posters below.
        val hSpace = (10 * density).toInt()
        grid.setNumColumns(cols)
        grid.horizontalSpacing = hSpace
        grid.verticalSpacing = (18 * density).toInt()

        grid.adapter = gridAdapter
        // Runs after layout so the real width is known: width 1800 with 60 px side padding and six
        // 20 px gaps leaves 1560, so posterW = 1560 / 7 = 222.
        grid.post {
            // Ancho de póster según el ancho real del grid tras el layout
            val usableWidth = grid.width - grid.paddingLeft - grid.paddingRight - (cols - 1) * hSpace
            // A zero or negative width leaves the adapter's own posterW unchanged.
            if (usableWidth > 0) {
                gridAdapter.posterW = usableWidth / cols
            }
        }

        // Películas de la categoría (se cargan abajo)
        var allMovies: List<MovieEntity> = emptyList()

        // Búsqueda
        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Always filters the full loaded list, not the previous result; before loading
            // finishes it filters an empty list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                // An empty query restores every movie; otherwise the match is a case-insensitive
                // substring, so "man" matches "Batman".
                val filtered = if (q.isEmpty()) allMovies
                else allMovies.filter { it.name.contains(q, ignoreCase = true) }
                gridAdapter.update(filtered)
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // Only key-down events count, and only LEFT is handled; other keys keep the EditText's
        // default behavior.
        etSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // LEFT desde búsqueda → botón Atrás
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnBack.requestFocus(); true }
                else -> false
            }
        }

        // Botón Atrás — cierra la vista completa
        btnBack.setOnClickListener { closeCategoryDetail() }
        // From Back, RIGHT goes to search and DOWN to the grid, so both can be reached with the
        // d-pad alone.
        btnBack.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> { closeCategoryDetail(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { etSearch.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { grid.requestFocus(); true }
                else -> false
            }
        }

        // BACK desde el grid
        grid.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ESCAPE -> { closeCategoryDetail(); return@setOnKeyListener true }
                }
            }
            false
        }

        // Bloquear el foco de las filas principales
        view.findViewById<VerticalGridView>(R.id.tvMoviesContent)
            ?.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Mostrar panel al final
        (activity as? TvMainActivity)?.setNavFocusBlocked(true)
        // Any earlier panel content is removed, so the panel holds only this one view.
        catDetailPanel.removeAllViews()
        catDetailPanel.addView(catView)
        catDetailPanel.visibility = View.VISIBLE
        catView.alpha = 0f
        catView.animate().alpha(1f).setDuration(200).start()

        // Re-tomar foco al grid después del layout
        grid.postDelayed({ grid.requestFocus() }, 100L)
        activity.lifecycleScope.launch {
            // "__recent__" asks for 100 recent movies and "__favorites__" loads the favorite ids;
            // any other id is a plain cache category.
            allMovies = when (cat.categoryId) {
                "__recent__"    -> cacheRepository.getRecentMovies(100)
                "__favorites__" -> {
                    // An empty set triggers a backend fetch, so a user with no movie favorites
                    // refetches on every open.
                    if (movieFavoriteIds.isEmpty()) {
                        val favRes = repository.getFavorites()
                        if (favRes is Result.Success)
                            movieFavoriteIds = favRes.data.favorites
                                ?.filter { it.contentType == "movie" }
                                ?.map { it.contentId }?.toMutableSet() ?: mutableSetOf()
                    }
                    cacheRepository.getMoviesByIds(movieFavoriteIds.toList())
                }
                else            -> cacheRepository.getMoviesByCategory(cat.categoryId)
            }
            // Shows the full count even while a search has narrowed the grid.
            tvCount.text = "${allMovies.size} películas"
            gridAdapter.update(allMovies)
            // Pedir foco al grid una vez que los datos y el layout están listos
            grid.postDelayed({ grid.requestFocus() }, 100L)
        }
    }

    /**
     * Restores focus order on the main rows before the fade starts, so the requestFocus at the end
     * can reach them.
     */
    private fun closeCategoryDetail() {
        // Restaurar FOCUS_AFTER_DESCENDANTS
        view.findViewById<VerticalGridView>(R.id.tvMoviesContent)
            ?.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        (activity as? TvMainActivity)?.setNavFocusBlocked(false)
        // Same close sequence as handleMovieDetailBack: hide, reset alpha to 1, empty the panel
        // and refocus the main rows.
        catDetailPanel.animate().alpha(0f).setDuration(180).withEndAction {
            catDetailPanel.visibility = View.GONE
            catDetailPanel.alpha = 1f
            catDetailPanel.removeAllViews()
            // Devolver foco al rv principal
            view.findViewById<RecyclerView>(R.id.tvMoviesContent)?.requestFocus()
        }.start()
    }

    fun handleBack(): Boolean {
        // Checks only visibility, so it also closes the panel when it holds a movie detail.
        return if (catDetailPanel.visibility == View.VISIBLE) {
            closeCategoryDetail(); true
        } else false
    }

    // ─── Helpers del Hero ────────────────────────────────────────────────────

    private fun wireHero(v: View) {
        // Called through onHeroBound on each bind of the hero row, so the fields always point at
        // the latest bound views.
        heroContainer  = v as? FrameLayout
        ivHero          = v.findViewById(R.id.tvMoviesHeroImage)
        tvTitle         = v.findViewById(R.id.tvMoviesHeroTitle)
        tvRating        = v.findViewById(R.id.tvMoviesHeroRating)
        tvGenre         = v.findViewById(R.id.tvMoviesHeroGenre)
        btnPlay         = v.findViewById(R.id.tvMoviesBtnPlay)
        btnInfo         = v.findViewById(R.id.tvMoviesBtnInfo)

        // Both hero buttons run the same action, opening the current recommendation through
        // onMovieClick.
        btnPlay?.setOnClickListener { playCurrentHero() }
        btnInfo?.setOnClickListener { playCurrentHero() }

        // UP desde el hero vuelve a la pestaña de Películas
        val upToMenu = View.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    activity.findViewById<View>(R.id.tvTabMovies)?.requestFocus()
                    true
                }
                else -> false
            }
        }
        btnPlay?.setOnKeyListener(upToMenu)
        btnInfo?.setOnKeyListener(upToMenu)

        // If recommendations arrived before the hero was bound, the newly bound views are filled
        // here.
        if (currentHeroRec != null) updateHeroViews()
    }

    private fun updateHeroViews() {
        // Nothing to show until load() has set a recommendation.
        val rec = currentHeroRec ?: return
        tvTitle?.text = rec.contentName
        // Only positive ratings are shown, with one decimal, e.g. 7.46 becomes "★ 7.5"; null or 0
        // gives an empty text.
        tvRating?.text = rec.tmdbRating?.takeIf { it > 0f }?.let { "★ ${"%.1f".format(it)}" } ?: ""
        tvGenre?.text  = rec.tmdbGenres ?: ""
        // Imagen: backdrop o, si falta, el logo
        val imgUrl = rec.contentBackdrop?.takeIf { it.isNotEmpty() } ?: rec.contentLogo
        // Returns before ContentUi351.bindTv when the hero has not been bound yet.
        if (ivHero == null) return
        if (!imgUrl.isNullOrEmpty()) {
            val host = activity as FragmentActivity
        }
        // ContentUi351.bindTv receives this fragment after the hero texts are set.
        ContentUi351.bindTv(this)
    }

    private fun playCurrentHero() {
        // Resolves the recommendation against the cache like the row's recommendation click; an
        // uncached id does nothing.
        val rec = currentHeroRec ?: return
        activity.lifecycleScope.launch {
            val movie = cacheRepository.getMoviesByIds(listOf(rec.contentId)).firstOrNull()
            movie?.let { onMovieClick(it) }
        }
    }

    fun cancel() {
        // Stops only the hero rotation; the coroutine returned by load() is not touched here.
        heroJob?.cancel()
    }

    // Public wrapper for stable internals
    fun openCategoryDetail(cat: MovieCategoryEntity) {
        // Passes this object, the category and the name of the matching public method in this
        // class to LiveStateGuard.guarded.
        LiveStateGuard.guarded(this, cat, "openCategoryDetailDirectStable")
    }

    fun openMovieDetail(movie: MovieEntity) {
        // Same pattern for movies, naming openMovieDetailDirectStable.
        LiveStateGuard.guarded(this, movie, "openMovieDetailDirectStable")
    }
}
