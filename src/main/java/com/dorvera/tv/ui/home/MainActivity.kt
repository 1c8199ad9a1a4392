/*
 * Runs the main phone screen: a bottom tab bar (home, live TV, movies, series, account) sits over
 * one content frame, whose first child is the current tab's root view and whose optional second
 * child is a single detail overlay. The portrait tab methods either reattach a cached tab view or
 * inflate a new one and fill it from AppRepository, CacheRepository and XtreamService inside
 * lifecycleScope coroutines. When the stored UI style is "classic", home, movies and series switch
 * to full-screen landscape layouts with no bottom bar. Movie and series details go through
 * ClassicParental358.guarded, which calls the private openers by their name strings. Back handling
 * closes the overlay first, then returns to home, and shows the exit dialog only from home.
 */
package com.dorvera.tv.ui.home

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.patch.ClassicParental358
import com.dorvera.tv.ui.livetv.LiveTVActivity
import com.dorvera.tv.ui.movies.MovieAdapter
import com.dorvera.tv.ui.movies.MovieCategoryAdapter
import com.dorvera.tv.ui.movies.MovieRowAdapter
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.ui.series.EpisodeAdapter
import com.dorvera.tv.ui.series.EpisodeItem
import com.dorvera.tv.ui.series.SeasonAdapter
import com.dorvera.tv.ui.series.SeriesAdapter
import com.dorvera.tv.ui.series.SeriesCategoryAdapter
import com.dorvera.tv.ui.series.SeriesRowAdapter
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.AccountExtraHelper
import com.dorvera.tv.utils.AppExitDialogs
import com.dorvera.tv.utils.AppUpdateManager354
import com.dorvera.tv.utils.ClassicHome358
import com.dorvera.tv.utils.ClassicMode358
import com.dorvera.tv.utils.Content353
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.MobileBars352
import com.dorvera.tv.utils.MovieSynopsisLoader
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.ParentalFilterHelper
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SessionGuard
import com.dorvera.tv.utils.SessionManager
import com.dorvera.tv.utils.UpdateChecker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs only after a profile is chosen; otherwise onCreate starts ProfilesActivity and finishes
 * before any view or service field is assigned.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Public lateinit fields set in onCreate; reading one before that assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: AppRepository
    lateinit var cacheRepository: CacheRepository
    lateinit var xtreamService: XtreamService
    lateinit var sessionManager: SessionManager

    /**
     * Holds the tab root at index 0 and at most one detail overlay above it; openDetail,
     * closeDetail and onResume all rely on that order.
     */
    private lateinit var contentFrame: FrameLayout

    // Tabs
    private lateinit var tabHome: LinearLayout
    private lateinit var tabLiveTV: LinearLayout
    private lateinit var tabMovies: LinearLayout
    private lateinit var tabSeries: LinearLayout
    private lateinit var tabAccount: LinearLayout

    // Icons and labels
    private lateinit var iconHome: ImageView
    private lateinit var iconLiveTV: ImageView
    private lateinit var iconMovies: ImageView
    private lateinit var iconSeries: ImageView
    private lateinit var iconAccount: ImageView
    private lateinit var labelHome: TextView
    private lateinit var labelLiveTV: TextView
    private lateinit var labelMovies: TextView
    private lateinit var labelSeries: TextView
    private lateinit var labelAccount: TextView

    /**
     * Fallback tint for the selected tab, kept when the session's color string fails
     * Color.parseColor in onCreate.
     */
    private var primaryColor: Int = 0xFF2563EB.toInt()
    /**
     * Tab index: 0 home, 1 live TV, 2 movies, 3 series, 4 account; this matches the list order in
     * selectTab and the when branches that rebuild a tab.
     */
    private var currentTab = 0

    /**
     * The movie category search box filters this list, so while it is still empty every query
     * shows no categories.
     */
    var movieCategories = listOf<MovieCategoryEntity>()
    /**
     * Stream ids stored as strings and rebuilt by loadMovieFavorites; the movie detail checks
     * membership to pick the heart icon.
     */
    var movieFavoriteIds = mutableSetOf<String>()

    /**
     * Null until the movies tab is first built, so the ?. calls in the category filter and
     * openMovieCategoryDetailDirect do nothing before then.
     */
    var movieCategoryAdapter: MovieCategoryAdapter? = null
    var movieRowAdapter: MovieRowAdapter? = null
    var movieSearchAdapter: MovieAdapter? = null

    /**
     * Series counterparts of the movie adapters, also null until the series tab is first built.
     */
    var seriesCategoryAdapter: SeriesCategoryAdapter? = null
    var seriesRowAdapter: SeriesRowAdapter? = null
    var seriesSearchAdapter: SeriesAdapter? = null

    /**
     * Both jobs are cancelled before a tab view is rebuilt from scratch and again in onDestroy.
     */
    var heroJob: Job? = null
    var seriesHeroJob: Job? = null

    /**
     * Last continue-watching list from the home load; an absent items field leaves it empty.
     */
    var continueWatchingItems = listOf<WatchHistoryItem>()

    /**
     * At most one of these four refs is set at a time: openDetail nulls all of them and its caller
     * then sets its own, and the back and tab handlers test them in a fixed order.
     */
    var movieCatDetailView: View? = null
    var movieDetailView: View? = null

    var seriesCatDetailView: View? = null
    var seriesDetailView: View? = null

    // Views persistentes
    private var homeView: View? = null
    private var moviesView: View? = null
    private var seriesView: View? = null
    private var accountView: View? = null

    /**
     * Priority: an open movie detail, then a movie category list, then a series detail, then a
     * series category list; with none open, any other tab returns to home, and only from home is
     * the exit dialog shown.
     */
    override fun onBackPressed() {
        when {
            movieDetailView != null -> closeDetail(movieDetailView) { movieDetailView = null }
            movieCatDetailView != null -> closeDetail(movieCatDetailView) { movieCatDetailView = null }
            seriesDetailView != null -> closeDetail(seriesDetailView) { seriesDetailView = null }
            seriesCatDetailView != null -> closeDetail(seriesCatDetailView) { seriesCatDetailView = null }
            currentTab != 0 -> {
                selectTab(0)
                showHomeContent()
            }
            else -> AppExitDialogs.show(this)
        }
    }

    /**
     * Only the two hero jobs are cancelled explicitly; other coroutines run in lifecycleScope,
     * which is cancelled together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        heroJob?.cancel()
        seriesHeroJob?.cancel()
    }

    /**
     * Fades the overlay out over 160 ms and changes the frame only in the end action, so the fade
     * plays on a view that is still attached. A null detail returns at once.
     */
    private fun closeDetail(detail: View?, onEnd: () -> Unit) {
    if (detail == null) return
    detail.animate()
        .alpha(0f)
        .setDuration(160)
        .withEndAction {
            // limpiar el resto de detalles por si acaso
            setTopBackVisible(false)
            // All four refs are cleared, not only the one for this detail, so after any close the
            // back logic sees no open overlay.
            clearAllDetailRefs()

            // quitar solo este detalle
            contentFrame.removeView(detail)
            // onEnd runs after the removal; every caller passes a lambda that nulls its own ref.
            onEnd()

            // restaurar contentFrame base SIEMPRE
            contentFrame.visibility = View.VISIBLE
            contentFrame.alpha = 1f
            contentFrame.requestLayout()

            // Index 0 is the tab root that openDetail leaves in place; it is made fully visible
            // again and nothing is rebuilt.
            if (contentFrame.childCount > 0) {
                val root = contentFrame.getChildAt(0)
                if (root != null) {
                    root.visibility = View.VISIBLE
                    root.alpha = 1f
                    root.requestLayout()
                    return@withEndAction
                }
            }
            // no hay root, recrearlo
            when (currentTab) {
                2 -> showMoviesContent()
                3 -> showSeriesContent()
                4 -> showAccountContent()
                else -> showHomeContent()
            }
        }
        .start()
    }

    /**
     * Order matters here: the session guard and the adult-category scan run before the profile
     * check, and without a chosen profile the activity leaves before setContentView, so no view or
     * lateinit field exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SessionGuard.start(this)
        ParentalGuard.scanDatabaseForAdultCategories(this)
        // This line only sets the flag to true; switchProfile is the place where it is cleared.
        if (ProfileRuntimeState.isChosen(this)) profileChosen = true

        // Sin perfil elegido → pantalla de perfiles
        if (!profileChosen) {
            startActivity(Intent(this, ProfilesActivity::class.java))
            finish()
            return
        }

        // SessionManager must exist before the orientation call, because the call reads the stored
        // UI style.
        sessionManager = SessionManager(this)
        // Classic siempre horizontal; resto del mobile vertical.
        ClassicMode358.orientation(
            this,
            if (sessionManager.getUiStyle() == "classic")
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        )
        setContentView(R.layout.activity_main)

        // The three data sources share one SessionManager, and CacheRepository receives the same
        // XtreamService instance.
        repository = AppRepository(sessionManager)
        xtreamService = XtreamService(sessionManager)
        cacheRepository = CacheRepository(this, xtreamService)

        val colorHex = sessionManager.getPrimaryColor()
        // The empty catch leaves the default primaryColor in place when the stored string cannot
        // be parsed.
        try { primaryColor = Color.parseColor(colorHex) } catch (e: Exception) {}

        // Must run before setupNav and selectTab, which use the lateinit tab views.
        bindViews()

        // Aplicar insets para que el bottom nav esté por encima de las teclas del sistema
        val bottomNav = findViewById<View>(R.id.bottomNav)
        // The nav is 64dp plus the system navigation inset. For example, density 2.75 and a 48 px
        // inset give 176 + 48 = 224 px. contentFrame gets the same bottom padding while the nav is
        // visible, so content is not hidden behind it; its top padding is kept.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(0, 0, 0, systemBars.bottom)
            // Sumar la altura del sistema al height fijo del nav
            val params = view.layoutParams
            params.height = (64 * resources.displayMetrics.density).toInt() + systemBars.bottom
            view.layoutParams = params
            // Actualizar bottomPadding del contentFrame
            contentFrame.setPadding(0, contentFrame.paddingTop, 0,
                if (view.visibility == View.VISIBLE) (64 * resources.displayMetrics.density).toInt() + systemBars.bottom else 0)
            // The insets are returned unchanged rather than consumed.
            insets
        }

        setupNav()

        // Con flag de cuenta, abrir directo en cuenta
        if (intent.getBooleanExtra("open_account", false)) {
            // open_account is checked first and returns, so the other deep-link flags are ignored
            // when it is set.
            selectTab(4)
            showAccountContent()
            return
        }

        // Deep-link: abrir una pestaña específica
        when {
            // open_movies wins over open_series; with neither flag set, home is shown.
            intent.getBooleanExtra("open_movies", false) -> { selectTab(2); showMoviesContent() }
            intent.getBooleanExtra("open_series", false) -> { selectTab(3); showSeriesContent() }
            else -> { selectTab(0); showHomeContent() }
        }
    }

    /**
     * Clears both the in-memory flag and the stored runtime state, so the next MainActivity sends
     * the user back to profile selection.
     */
    fun switchProfile() {
        profileChosen = false
        ProfileRuntimeState.clear(this)
        startActivity(Intent(this, ProfilesActivity::class.java))
        finish()
    }

    /**
     * Binds the frame and the five tabs' containers, icons and labels from activity_main;
     * selectTab uses all of them.
     */
    private fun bindViews() {
        contentFrame = findViewById(R.id.contentFrame)
        tabHome = findViewById(R.id.tabHome)
        tabLiveTV = findViewById(R.id.tabLiveTV)
        tabMovies = findViewById(R.id.tabMovies)
        tabSeries = findViewById(R.id.tabSeries)
        tabAccount = findViewById(R.id.tabAccount)
        iconHome = findViewById(R.id.iconHome)
        iconLiveTV = findViewById(R.id.iconLiveTV)
        iconMovies = findViewById(R.id.iconMovies)
        iconSeries = findViewById(R.id.iconSeries)
        iconAccount = findViewById(R.id.iconAccount)
        labelHome = findViewById(R.id.labelHome)
        labelLiveTV = findViewById(R.id.labelLiveTV)
        labelMovies = findViewById(R.id.labelMovies)
        labelSeries = findViewById(R.id.labelSeries)
        labelAccount = findViewById(R.id.labelAccount)
    }

    /**
     * Each tab listener closes an open overlay before it switches; a tap that closes a detail does
     * not change tabs, so a second tap is needed to switch.
     */
    private fun setupNav() {
        tabHome.setOnClickListener {
            // Cerrar detalles abiertos y volver a inicio
            when {
                // Same order as onBackPressed; with nothing open and home already selected, the
                // tap does nothing.
                movieDetailView != null -> closeDetail(movieDetailView) { movieDetailView = null }
                movieCatDetailView != null -> closeDetail(movieCatDetailView) { movieCatDetailView = null }
                seriesDetailView != null -> closeDetail(seriesDetailView) { seriesDetailView = null }
                seriesCatDetailView != null -> closeDetail(seriesCatDetailView) { seriesCatDetailView = null }
                currentTab != 0 -> {
                    selectTab(0)
                    showHomeContent()
                }
            }
        }

        tabLiveTV.setOnClickListener {
            // Live TV is a separate activity. Marking tab 1 selected lets onResume recognise the
            // return (currentTab == 1) and rebuild home.
            selectTab(1)
            startActivity(Intent(this, LiveTVActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        tabMovies.setOnClickListener {
            // Cerrar detalles si están abiertos primero
            when {
                // Only movie overlays are checked here; with none open, the movies tab is shown
                // unless it is already selected.
                movieDetailView != null -> {
                    closeDetail(movieDetailView) { movieDetailView = null }
                }
                movieCatDetailView != null -> {
                    closeDetail(movieCatDetailView) { movieCatDetailView = null }
                }
                currentTab != 2 -> {
                    selectTab(2)
                    showMoviesContent()
                }
            }
        }

        tabSeries.setOnClickListener {
            when {
                // Only series overlays are checked, mirroring the movies tab.
                seriesDetailView != null -> {
                    closeDetail(seriesDetailView) { seriesDetailView = null }
                }
                seriesCatDetailView != null -> {
                    closeDetail(seriesCatDetailView) { seriesCatDetailView = null }
                }
                currentTab != 3 -> {
                    selectTab(3)
                    showSeriesContent()
                }
            }
        }

        tabAccount.setOnClickListener {
            // Account has no overlays of its own, so the only check is that the tab is not already
            // selected.
            if (currentTab != 4) { selectTab(4); showAccountContent() }
        }
    }

    /** Oculta las barras del sistema; ambos modos usan el mismo comportamiento. */
    private fun applyImmersive(on: Boolean) {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            MobileBars352.hideCompat(controller, WindowInsetsCompat.Type.systemBars(), this)
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe reveal the bars briefly without
            // leaving the hidden state.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            MobileBars352.hideCompat(controller, WindowInsetsCompat.Type.systemBars(), this)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Reads the stored style on every call, so a change applied through the style dialog is seen
     * by the next call.
     */
    internal fun isClassic(): Boolean =
        sessionManager.getUiStyle() == "classic"

    // ---- Helpers compartidos ----

    private fun openDetail(layoutRes: Int): View {
        // Keeps the tab root at index 0 and removes every view above it; with three children,
        // removeViews(1, 2) drops both overlays, leaving room for one new one.
        setTopBackVisible(true)
        // Quitar cualquier detalle previo
        val childCount = contentFrame.childCount
        if (childCount > 1) contentFrame.removeViews(1, childCount - 1)
        // All refs are nulled here; the caller must assign its own ref after this returns, or back
        // handling will not see the new overlay.
        movieCatDetailView = null
        movieDetailView = null
        seriesCatDetailView = null
        seriesDetailView = null
        // Inflated with attachToRoot false so the frame's layout params apply; alpha starts at 0
        // and fades to 1 over 200 ms after the view is added.
        val detail = layoutInflater.inflate(layoutRes, contentFrame, false)
        detail.alpha = 0f
        detail.animate().alpha(1f).setDuration(200).start()
        contentFrame.addView(detail)
        return detail
    }


    // ====================================================
    // TAB SELECTION
    // ====================================================

    private fun selectTab(index: Int) {
        // Only updates the bar state; the caller must also call the matching show method, or start
        // LiveTVActivity, to change what is displayed.
        currentTab = index
        findViewById<View>(R.id.bottomNav)?.visibility = View.VISIBLE
        // The three lists follow the tab index order, so a new tab needs an entry at the same
        // position in each.
        val icons  = listOf(iconHome, iconLiveTV, iconMovies, iconSeries, iconAccount)
        val labels = listOf(labelHome, labelLiveTV, labelMovies, labelSeries, labelAccount)
        val tabs   = listOf(tabHome, tabLiveTV, tabMovies, tabSeries, tabAccount)

        icons.forEachIndexed { i, icon ->
            val selected = (i == index)
            // Selected tab: primaryColor, full alpha and a 0.9 to 1 scale pop over 200 ms; every
            // other tab gets text_tertiary at 0.55 alpha.
            val color = if (selected) primaryColor else getColor(R.color.text_tertiary)

            // Animación de icono
            icon.animate()
                .alpha(if (selected) 1f else 0.55f)
                .setDuration(200)
                .start()

            icon.setColorFilter(color)
            labels[i].setTextColor(color)

            // Pequeño pop animation en el tab seleccionado
            if (selected) {
                AnimatorSet().apply {
                    playTogether(
                        ObjectAnimator.ofFloat(tabs[i], View.SCALE_X, 0.9f, 1f),
                        ObjectAnimator.ofFloat(tabs[i], View.SCALE_Y, 0.9f, 1f)
                    )
                    duration = 200
                    start()
                }
            }
        }
    }

    // ====================================================
    // HOME — lista única con secciones horizontales
    // ====================================================

    private fun showHomeContent() {
        // Called on every home display, including when the cached view is only reattached.
        Content353.onBrowse(this)
        // The classic style replaces home entirely, so the portrait setup below is skipped.
        if (sessionManager.getUiStyle() == "classic") {
            showHomeClassic()
            return
        }
        ClassicMode358.orientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        findViewById<View>(R.id.bottomNav)?.visibility = View.VISIBLE
        applyImmersive(false)
        // Restaurar padding base de la nav (por si venimos del modo clásico)
        contentFrame.setPadding(0, 0, 0, (64 * resources.displayMetrics.density).toInt())
        setMobileTopBarVisible(true)

        // Si ya hay una vista Home con datos cargados, reutilízala
        val cached = homeView
        if (cached != null) {
            val rv = cached.findViewById<RecyclerView>(R.id.rvHome)
            // The cache is reused only when the list already has items; a home whose first load
            // produced nothing is rebuilt and its requests are sent again.
            if (rv != null && rv.adapter != null && rv.adapter!!.itemCount > 0) {
                clearAllDetailRefs()
                (cached.parent as? ViewGroup)?.removeView(cached)
                contentFrame.removeAllViews()
                contentFrame.addView(cached)

                // Reponer visibilidad/estado
                contentFrame.visibility = View.VISIBLE
                contentFrame.alpha = 1f
                contentFrame.requestLayout()

                cached.visibility = View.VISIBLE
                cached.alpha = 1f
                cached.requestLayout()

                rv.visibility = View.VISIBLE
                rv.alpha = 1f
                // notifyDataSetChanged rebinds the items already held; no data is fetched on this
                // path.
                rv.adapter?.notifyDataSetChanged()
                rv.requestLayout()
                return
            }
        }

        // Hero jobs of the discarded views stop before the frame is cleared.
        heroJob?.cancel()
        seriesHeroJob?.cancel()
        contentFrame.removeAllViews()
        clearAllDetailRefs()
        val view = layoutInflater.inflate(R.layout.fragment_home, contentFrame, false)
        // Stored before loading starts, so a later visit can reuse it once the adapter has items.
        homeView = view

        // Animación de entrada
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(250).start()

        // Nombre y logo desde sesión
        val logoUrl = sessionManager.getLogoUrl()
        val appName = sessionManager.getAppName()
        // tvAppName, ivLogo and ivProfile are looked up on the activity, not on the new view,
        // which is attached only at the end of this method.
        findViewById<TextView>(R.id.tvAppName)?.text = appName

        val ivLogo = findViewById<ImageView>(R.id.ivLogo)
        // An empty URL or a missing view falls back to the launcher icon; the avatar below follows
        // the same rule with the round icon.
        if (logoUrl.isNotEmpty() && ivLogo != null) {
            Glide.with(this).load(logoUrl)
                .apply(RequestOptions().fitCenter())
                .placeholder(R.mipmap.ic_launcher).into(ivLogo)
        } else {
            ivLogo?.setImageResource(R.mipmap.ic_launcher)
        }

        // Avatar del perfil activo en el header
        val profileAvatar = sessionManager.getActiveProfileAvatar()
        val ivProfile = findViewById<ImageView>(R.id.ivProfile)
        if (profileAvatar.isNotEmpty() && ivProfile != null) {
            Glide.with(this).load(profileAvatar)
                .apply(RequestOptions().circleCrop())
                .placeholder(R.mipmap.ic_launcher_round).into(ivProfile)
        } else {
            ivProfile?.setImageResource(R.mipmap.ic_launcher_round)
        }

        // Tap en el avatar → ir a la pestaña Cuenta
        ivProfile?.setOnClickListener {
            selectTab(4)
            showAccountContent()
        }

        // Botón actualizar en header
       findViewById<ImageView>(R.id.btnRefresh)?.setOnClickListener {
    // Confirming only starts SyncActivity; Cancelar closes the dialog and changes nothing.
    AlertDialog.Builder(this, R.style.DarkDialogTheme)
        .setTitle("Actualizar lista")
        .setMessage("Se descargará el catálogo completo nuevamente. Esto puede tardar varios minutos.")
        .setPositiveButton("Actualizar") { _, _ ->
            startActivity(Intent(this, SyncActivity::class.java))
        }
        .setNegativeButton("Cancelar", null)
        .show()
}

        val rvHome = view.findViewById<RecyclerView>(R.id.rvHome)
        // Recommendation opens and history deletes run inside lifecycleScope coroutines with this
        // activity passed in; movie, series and continue taps are handled directly.
        val homeAdapter = HomeAdapter(
            onMovieClick = { openMovieDetail(it) },
            onSeriesClick = { openSeriesDetail(it) },
            onRecommendationClick = { rec ->
                lifecycleScope.launch { openRecommendation(this@MainActivity, rec) }
            },
            onContinueClick = { resumeContent(it) },
           onContinueDelete = { item ->
        lifecycleScope.launch { deleteHomeHistoryItem(this@MainActivity, item) }
        }
        )

        rvHome?.layoutManager = LinearLayoutManager(this)
        rvHome?.adapter = homeAdapter

        // Sections are appended one by one and the whole list is resubmitted as a fresh copy after
        // each, so the screen fills progressively. The order is hero, top movies, top series,
        // continue watching, recent movies, recent series, and a failed or empty result simply
        // leaves its section out.
        lifecycleScope.launch {
            val items = mutableListOf<HomeItem>()

            // 1) Hero carousel — primero visible
            val banners = repository.getRecommendations(section = "banner")
            if (banners is Result.Success && banners.data.recommendations.isNotEmpty()) {
                items += HomeItem.Hero(banners.data.recommendations)
                homeAdapter.submitItems(items.toList())
            }

            // 2) Top 10 películas y series
            val topMovies = repository.getRecommendations(section = "movies")
            // Each top list is cut to its first 10 entries; 25 recommendations show 10.
            if (topMovies is Result.Success && topMovies.data.recommendations.isNotEmpty()) {
                items += HomeItem.RecommendedMovies(
                    title = "Top 10 películas del momento",
                    recommendations = topMovies.data.recommendations.take(10)
                )
                homeAdapter.submitItems(items.toList())
            }

            val topSeries = repository.getRecommendations(section = "series")
            if (topSeries is Result.Success && topSeries.data.recommendations.isNotEmpty()) {
                items += HomeItem.RecommendedSeries(
                    title = "Top 10 series del momento",
                    recommendations = topSeries.data.recommendations.take(10)
                )
                homeAdapter.submitItems(items.toList())
            }

            // 3) Continuar viendo
            val watchResp = repository.getContinueWatching()
            if (watchResp is Result.Success) {
    // A null items field counts as an empty list, and the stored list is replaced even then.
    continueWatchingItems = watchResp.data.items ?: emptyList()
    if (continueWatchingItems.isNotEmpty()) {
        items += HomeItem.ContinueWatching(continueWatchingItems)
        homeAdapter.submitItems(items.toList())
    }
}
          
            // 4) Películas recientes
            val recentMovies = cacheRepository.searchMovies("2026")
            // Both recent sections come from cacheRepository searches for the text "2026" and
            // appear only when non-empty.
            if (recentMovies.isNotEmpty()) {
                items += HomeItem.MovieSection("Estrenos 2026 • Películas", recentMovies)
                homeAdapter.submitItems(items.toList())
            }

            // 5) Series recientes — al final
            val recentSeries = cacheRepository.searchSeries("2026")
            if (recentSeries.isNotEmpty()) {
                items += HomeItem.SeriesSection("Estrenos 2026 • Series", recentSeries)
                homeAdapter.submitItems(items.toList())
            }
        }

        contentFrame.addView(view)
    }

    private fun showAccountContent() {
        // Account is always portrait with the bottom bar shown and the top bar hidden, so the top
        // padding ends at zero.
        ClassicMode358.orientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        applyImmersive(false)
        findViewById<View>(R.id.bottomNav)?.visibility = View.VISIBLE
        contentFrame.setPadding(0, 0, 0, (64 * resources.displayMetrics.density).toInt())
        setMobileTopBarVisible(false)

        // A cached account view is reattached as is; the subscription fetch below runs only when
        // the view is first built, so its values are not refreshed on reattach.
        accountView?.let {
    clearAllDetailRefs()
    (it.parent as? ViewGroup)?.removeView(it)
    contentFrame.removeAllViews()
    contentFrame.addView(it)

    // Mismo reset que en Home
    contentFrame.visibility = View.VISIBLE
    contentFrame.alpha = 1f
    contentFrame.requestLayout()

    it.visibility = View.VISIBLE
    it.alpha = 1f
    it.requestLayout()
    return
}

        heroJob?.cancel()
        seriesHeroJob?.cancel()
        contentFrame.removeAllViews()
        clearAllDetailRefs()

        val view = layoutInflater.inflate(R.layout.fragment_account, contentFrame, false)
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(250).start()

                // Logo
        val logoUrl = sessionManager.getLogoUrl()
       val ivAccountLogo = view.findViewById<ImageView>(R.id.ivAccountLogo)
// Without a logo URL the image view keeps its layout default.
if (logoUrl.isNotEmpty()) Glide.with(this).load(logoUrl)
    .apply(RequestOptions().circleCrop())
    .placeholder(R.mipmap.ic_launcher_round)
    .into(ivAccountLogo)


      // === MENU RÁPIDO DE PERFILES ===
        val profileName = sessionManager.getActiveProfileName()
        val tvProfileRow = view.findViewById<TextView>(R.id.tvProfileNameRow)
      // An empty profile name shows a placeholder text instead.
      tvProfileRow?.text = profileName.ifEmpty { "Sin perfil seleccionado" }

      val profileAvatar = sessionManager.getActiveProfileAvatar()
       val ivProfileRow = view.findViewById<ImageView>(R.id.ivProfileRowAvatar)
       if (profileAvatar.isNotEmpty() && ivProfileRow != null) {
     Glide.with(this).load(profileAvatar).into(ivProfileRow)
       }

       // Tap en la fila → cambiar de perfil
view.findViewById<LinearLayout>(R.id.btnSwitchProfile)?.setOnClickListener {
    // switchProfile finishes this activity after starting the profile screen.
    switchProfile()
}
      
        // Nombre de usuario
        val username = sessionManager.getUsername() ?: "Usuario"
        // A null username falls back to "Usuario".
        view.findViewById<TextView>(R.id.tvAccountName)?.text = username

        // Servidor
       val server = sessionManager.getServerDisplayName()
              ?.removePrefix("http://")?.removePrefix("https://") ?: ""
        view.findViewById<TextView>(R.id.tvAccountServer)?.text = server

        // Datos de la suscripción: vencimiento, conexiones y estado
        val accountExpiry = view.findViewById<TextView>(R.id.tvAccountExpiry)
       val accountConns = view.findViewById<TextView>(R.id.tvAccountConnections)
        val accountStatus = view.findViewById<TextView>(R.id.tvAccountStatus)

        // MAC / Device ID + copiar al portapapeles
        view.findViewById<TextView>(R.id.tvAccountMacAddress)?.text =
            DeviceManager.getDeviceId(this)
        // The copy action is handled by DeviceIdCopyClickListener with this activity.
        view.findViewById<View>(R.id.btnAccountCopyMac)?.setOnClickListener(DeviceIdCopyClickListener(this))

        lifecycleScope.launch {
            // A null answer or any exception shows dashes in all three fields.
            try {
                val info = xtreamService.getUserInfo()
                if (info != null) {
                    val rawExp = info.optString("exp_date", "")
                    // exp_date is read as Unix seconds and multiplied by 1000 for Date's
                    // milliseconds; text that is not a number is shown unchanged, and an empty
                    // value or the string "null" shows "Sin límite".
                    accountExpiry?.text = if (rawExp.isNotEmpty() && rawExp != "null") {
                        try {
                            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                                .format(Date(rawExp.toLong() * 1000))
                        } catch (_: Exception) { rawExp }
                    } else "Sin límite"

                    val maxCon = info.optString("max_connections", "1")
                    val active = info.optString("active_cons", "0")
                    // Shown as active over maximum: active_cons 1 and max_connections 2 give "1 /
                    // 2"; missing keys default to 0 and 1.
                    accountConns?.text = "$active / $maxCon"

                    val status = info.optString("status", "Active")
                    // Only the exact value "Active" is translated and gets the first tint; any
                    // other status is shown raw in the second tint.
                    accountStatus?.text = if (status == "Active") "Activa" else status
                    accountStatus?.setTextColor(
                        if (status == "Active") 0xFF10B981.toInt() else 0xFFEF4444.toInt()
                    )
                } else {
                    accountExpiry?.text = "—"
                    accountConns?.text = "—"
                    accountStatus?.text = "—"
                }
            } catch (_: Exception) {
                accountExpiry?.text = "—"
                accountConns?.text = "—"
                accountStatus?.text = "—"
            }
        }

      // Diseño visual de la app (Moderno / Clásico)
val tvStyleValue = view.findViewById<TextView>(R.id.tvUiStyleValueM)
// The label reflects the stored style; the dialog receives this TextView so the applied choice can
// update it.
tvStyleValue?.text =
    if (sessionManager.getUiStyle() == "classic") "Clásico" else "Moderno"
view.findViewById<LinearLayout>(R.id.btnUiStyleM)?.setOnClickListener {
    showStyleDialogM(tvStyleValue)
}

// Actualizar lista
        view.findViewById<LinearLayout>(R.id.btnUpdateList)?.setOnClickListener {
            AlertDialog.Builder(this, R.style.DarkDialogTheme)
                .setTitle("Actualizar lista")
                .setMessage("Se descargará el catálogo completo nuevamente. Esto puede tardar varios minutos.")
                .setPositiveButton("Actualizar") { _, _ ->
                    startActivity(Intent(this, SyncActivity::class.java))
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        // Cerrar sesión
       view.findViewById<LinearLayout>(R.id.btnLogout)?.setOnClickListener {
            // After confirmation smartLogout runs in a coroutine; Cancelar leaves everything in
            // place.
            AlertDialog.Builder(this, R.style.DarkDialogTheme)
                .setTitle("Cerrar sesión")
                .setMessage("¿Deseas cerrar sesión? Se borrarán todos los datos locales.")
                .setPositiveButton("Cerrar sesión") { _, _ ->
                    lifecycleScope.launch { smartLogout() }
                }
                .setNegativeButton("Cancelar", null)
                .show()
      }

        // Control parental por perfil
        ParentalMobileHelper.setupParentalRows(this, view)
        AccountExtraHelper.initMobileAccount(this, view)

        // Ajustes del estilo clásico sobre la vista de cuenta
        ClassicMode358.tuneAccount(this, view)

        // Cached only after every listener is set, so a later visit reattaches this fully wired
        // view.
        contentFrame.addView(view)
        accountView = view
    }

    // Diálogo de estilo del mobile
private fun showStyleDialogM(valueLabel: TextView?) {
    // The checked index is 1 for "classic" and 0 otherwise; a tap maps index 1 back to "classic"
    // and any other index to "modern", and StyleDialogApply receives the new style, the label and
    // the dialog.
    val current = sessionManager.getUiStyle()
    val options = arrayOf("Moderno", "Clásico")
    val checked = if (current == "classic") 1 else 0
    AlertDialog.Builder(this)
        .setTitle("Estilo de interfaz")
        .setSingleChoiceItems(options, checked) { dialog, which ->
            val newStyle = if (which == 1) "classic" else "modern"
            lifecycleScope.launch { StyleDialogApply(this@MainActivity, newStyle, valueLabel, dialog).apply() }
        }
        .setNegativeButton("Cerrar", null)
        .show()
}

    private fun showHomeClassic() {
        // Forced landscape, no bottom bar, hidden system bars and zero padding; the classic home
        // is not cached and is reinflated on every visit.
        ClassicMode358.orientation(
            this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )
        heroJob?.cancel(); seriesHeroJob?.cancel()
        clearAllDetailRefs()
        contentFrame.removeAllViews()
        findViewById<View>(R.id.bottomNav)?.visibility = View.GONE
        applyImmersive(true)
        contentFrame.setPadding(0, 0, 0, 0)

        val v = layoutInflater.inflate(R.layout.view_home_classic_m, contentFrame, false)
        contentFrame.addView(v)

        findViewById<TextView>(R.id.tvHomeClassicAppName)?.text = sessionManager.getAppName()
        val logoUrl = sessionManager.getLogoUrl()
        if (logoUrl.isNotEmpty()) Glide.with(this).load(logoUrl)
            .placeholder(R.mipmap.ic_launcher).into(v.findViewById(R.id.ivHomeClassicLogo))

        // WebView de fondo
        val web = v.findViewById<WebView>(R.id.webHomeClassicBg)
        // JavaScript and DOM storage are on for the page that ClassicHome358 mounts; a transparent
        // background and disabled scrolling make it sit behind the tiles.
        web.settings.javaScriptEnabled = true
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true
        web.settings.domStorageEnabled = true
        web.setBackgroundColor(Color.TRANSPARENT)
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.overScrollMode = View.OVER_SCROLL_NEVER
        ClassicHome358.mount(web)

        // This tile starts LiveTVActivity without selecting tab 1, so onResume does not force a
        // home rebuild on return; the other tiles switch tabs as the bottom bar would.
        v.findViewById<LinearLayout>(R.id.homeClassicLive)?.setOnClickListener {
            startActivity(Intent(this, LiveTVActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        v.findViewById<LinearLayout>(R.id.homeClassicMovies)?.setOnClickListener {
            selectTab(2); showMoviesContent()
        }
        v.findViewById<LinearLayout>(R.id.homeClassicSeries)?.setOnClickListener {
            selectTab(3); showSeriesContent()
        }
        v.findViewById<LinearLayout>(R.id.homeClassicAccount)?.setOnClickListener {
            selectTab(4); showAccountContent()
        }
        v.findViewById<LinearLayout>(R.id.homeClassicSync)?.setOnClickListener {
            startActivity(Intent(this, SyncActivity::class.java))
        }

        val tvClock = v.findViewById<TextView>(R.id.tvHomeClassicClock)
        // The previous clock job is cancelled first, so repeated visits do not leave several clock
        // coroutines updating old views.
        classicClockJob?.cancel()
        classicClockJob = lifecycleScope.launch {
            updateClassicClock(tvClock)
        }
    }

    private fun showClassicBrowse(isSeries: Boolean) {
    // Landscape forzado + inmersivo
    ClassicMode358.orientation(
        this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    )
    // Same landscape, immersive, bar-less setup as classic home; one layout serves both movies and
    // series, chosen by isSeries.
    heroJob?.cancel(); seriesHeroJob?.cancel()
    clearAllDetailRefs()
    contentFrame.removeAllViews()
    val v = layoutInflater.inflate(R.layout.view_movies_classic_m, contentFrame, false)
    contentFrame.addView(v)

    // Ocultar la nav inferior + inmersivo
    findViewById<View>(R.id.bottomNav)?.visibility = View.GONE
    applyImmersive(true)
    contentFrame.setPadding(0, 0, 0, 0)

    val tvTitle = v.findViewById<TextView>(R.id.tvClassicMTitle)
    val tvTotal = v.findViewById<TextView>(R.id.tvClassicMTotal)
    val etCatSearch = v.findViewById<EditText>(R.id.etClassicMCatSearch)
    val rvCats = v.findViewById<RecyclerView>(R.id.rvClassicMCategories)
    val tvContentTitle = v.findViewById<TextView>(R.id.tvClassicMContentTitle)
    val tvContentCount = v.findViewById<TextView>(R.id.tvClassicMContentCount)
    val etContentSearch = v.findViewById<EditText>(R.id.etClassicMContentSearch)
    val rvGrid = v.findViewById<RecyclerView>(R.id.rvClassicMGrid)
    val llWelcome = v.findViewById<View>(R.id.llClassicMWelcome)
    val pbContent = v.findViewById<ProgressBar>(R.id.pbClassicMContent)

    val modeLabel = if (isSeries) "Series" else "Películas"
    tvTitle.text = modeLabel
    tvContentTitle.text = modeLabel
    etContentSearch.hint = if (isSeries) "Buscar serie..." else "Buscar película..."

    // Branding (logo + nombre de la app)
    v.findViewById<TextView>(R.id.tvClassicMAppName)?.text = sessionManager.getAppName()
    val logoUrl = sessionManager.getLogoUrl()
    if (logoUrl.isNotEmpty()) Glide.with(this).load(logoUrl)
        .placeholder(R.mipmap.ic_launcher).into(v.findViewById(R.id.ivClassicMLogo))

    // Botón "<" → volver al inicio
    v.findViewById<View>(R.id.btnClassicMBack)?.setOnClickListener {
        selectTab(0); showHomeContent()
    }

    // 5-8 columnas según ancho del dispositivo
    val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
    // Columns come from the width left after 240 dp at 82 dp each: 2400 px at density 2.75 is
    // about 873 dp, (873 - 240) / 82 = 7.7, so 7; the result is held to 5..8.
    val cols = ((widthDp - 240) / 82).toInt().coerceIn(5, 8)

    // Both adapters are created and passed to loadClassicGrid, which fills the one matching
    // isSeries; the grid shows that same one.
    val movieAdapter = MovieAdapter({ openMovieDetail(it) }, useGridLayout = true)
    val seriesAdapter = SeriesAdapter({ openSeriesDetail(it) }, useGridLayout = true)
    rvGrid.layoutManager = GridLayoutManager(this, cols)
    rvGrid.adapter = if (isSeries) seriesAdapter else movieAdapter

    // Full category list for the filter box, replaced when the load below finishes.
    var allCats: List<ClassicCatItemM> = emptyList()
    // The listener is an object that implements the function type and carries an extra method:
    // invoke hands the category to ClassicParental358.guarded, which calls invokeClassicDirect358
    // by that name, so the string and the method name must stay equal.
    val catAdapter = ClassicCategoryAdapterM(emptyList(), primaryColor, object : (ClassicCatItemM) -> Unit {
        // Invocado por nombre desde ClassicParental358.guarded
        fun invokeClassicDirect358(cat: ClassicCatItemM) {
            loadClassicGrid(isSeries, cat, tvContentTitle, tvContentCount, etContentSearch,
                llWelcome, rvGrid, pbContent, movieAdapter, seriesAdapter)
        }

        // Contraseña al entrar a una categoría protegida
        override fun invoke(m: ClassicCatItemM) {
            ClassicParental358.guarded(this, m, "invokeClassicDirect358")
        }
    })
    rvCats.layoutManager = LinearLayoutManager(this)
    rvCats.adapter = catAdapter

    // Buscar categorías
    etCatSearch.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
            // Case-insensitive substring filter over the full list; an empty query restores every
            // category, including the "all" entry.
            val q = s?.toString().orEmpty()
            catAdapter.update(
                if (q.isEmpty()) allCats
                else allCats.filter { it.name.contains(q, ignoreCase = true) }
            )
        }
        override fun afterTextChanged(s: Editable?) {}
    })

    // Buscar contenido
    etContentSearch.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
            val q = s?.toString().orEmpty()
            (etContentSearch.tag as? Job)?.cancel()
            // The previous search job is kept in the field's tag and cancelled on each keystroke,
            // so only the latest query's results reach the adapter.
            etContentSearch.tag = lifecycleScope.launch {
                if (isSeries) seriesAdapter.submitList(cacheRepository.searchSeries(q))
                else movieAdapter.submitList(cacheRepository.searchMovies(q))
            }
        }
        override fun afterTextChanged(s: Editable?) {}
    })

    // A synthetic "all" entry comes first, then every cached category with its parent id and adult
    // flag, so protection is checked per category when it is opened.
    lifecycleScope.launch {
        // Todas las categorías; la protección se aplica al abrir cada una
        val cats = mutableListOf(
            ClassicCatItemM(
                id = "all",
                name = "📋  TODOS LOS $modeLabel",
                isFavorites = false,
                isAll = true
            )
        )
        val total: Int
        if (isSeries) {
            cacheRepository.getAllSeriesCategories().forEach {
                cats += ClassicCatItemM(
                    id = it.categoryId,
                    name = it.categoryName,
                    parentId = it.parentId,
                    isAdult = it.isAdult
                )
            }
            total = cacheRepository.getAllSeries().size
        } else {
            cacheRepository.getAllMovieCategories().forEach {
                cats += ClassicCatItemM(
                    id = it.categoryId,
                    name = it.categoryName,
                    parentId = it.parentId,
                    isAdult = it.isAdult
                )
            }
            total = cacheRepository.getAllMovies().size
        }
        allCats = cats
        catAdapter.update(cats)
        // Where the default locale groups digits with commas, 12345 becomes "12,345" and then
        // "12.345".
        tvTotal.text = "%,d $modeLabel".format(total).replace(",", ".")
    }
}

    /**
     * Switches from the welcome panel to the grid for one category and loads its titles from the
     * cache: the "all" entry (isAll or id "all") loads everything, any other id loads that
     * category. The job goes into the content search field's tag, the same slot the search watcher
     * uses, so a later search cancels this load and a later load cancels a search. The count shows
     * "Cargando..." until the list is submitted.
     */
    private fun loadClassicGrid(
        isSeries: Boolean,
        cat: ClassicCatItemM,
        title: TextView,
        count: TextView,
        contentSearch: EditText,
        welcome: View,
        rvGrid: RecyclerView,
        pb: ProgressBar,
        movieAdapter: MovieAdapter,
        seriesAdapter: SeriesAdapter
    ) {
        title.text = cat.name
        count.text = "Cargando..."
        welcome.visibility = View.GONE
        rvGrid.visibility = View.VISIBLE
        contentSearch.visibility = View.VISIBLE
        // Clearing the search box fires its watcher with an empty query; that whole-cache search
        // is cancelled, so that it cannot land after this category's titles.
        contentSearch.setText("")
        (contentSearch.tag as? Job)?.cancel()

        contentSearch.tag = lifecycleScope.launch {
            val n = if (isSeries) {
                val series = if (cat.isAll || cat.id == "all") {
                    cacheRepository.getAllSeries()
                } else {
                    cacheRepository.getSeries(cat.id)
                }
                seriesAdapter.submitList(series)
                series.size
            } else {
                val movies = if (cat.isAll || cat.id == "all") {
                    cacheRepository.getAllMovies()
                } else {
                    cacheRepository.getMovies(cat.id)
                }
                movieAdapter.submitList(movies)
                movies.size
            }
            // Same grouping rule as the totals: 1500 titles show "1.500 títulos" under a
            // comma-grouping locale.
            count.text = "%,d títulos".format(n).replace(",", ".")
        }
    }

    // ====================================================
    // CONTENT TABS
    // ====================================================

    fun showMoviesContent() {
        // Runs on every movies display, including reattachment; the classic style switches to the
        // landscape browser instead.
        Content353.onBrowse(this)
        if (sessionManager.getUiStyle() == "classic") {
            showClassicBrowse(isSeries = false)
            return
        }
        ClassicMode358.orientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        applyImmersive(false)
        findViewById<View>(R.id.bottomNav)?.visibility = View.VISIBLE
        contentFrame.setPadding(0, 0, 0, (64 * resources.displayMetrics.density).toInt())
        setMobileTopBarVisible(true)

        // Reuse needs the rows list to hold items; if the first load produced nothing, the tab is
        // rebuilt and loaded again.
        moviesView?.let { cached ->
            val rv = cached.findViewById<RecyclerView>(R.id.rvMovieRows)
            if (rv?.adapter != null && rv.adapter!!.itemCount > 0) {
                // Limpiar contentFrame completamente antes de usar la vista cacheada
                clearAllDetailRefs()
                (cached.parent as? ViewGroup)?.removeView(cached)
                contentFrame.removeAllViews()

                contentFrame.addView(cached)

                // Asegurar visibilidad y limpiar alpha por si venía de un detalle fullscreen
                contentFrame.visibility = View.VISIBLE
                contentFrame.alpha = 1f
                contentFrame.requestLayout()

                cached.visibility = View.VISIBLE
                cached.alpha = 1f
                cached.requestLayout()

                return
            }
        }

        // Only heroJob is cancelled here; seriesHeroJob is left to the series tab.
        heroJob?.cancel()
        clearAllDetailRefs()
        contentFrame.removeAllViews()

        val view = layoutInflater.inflate(R.layout.view_movies, contentFrame, false)
        // Stored before loading, so a later visit can reuse it once its rows have items.
        moviesView = view
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(250).start()

        val rvCategories = view.findViewById<RecyclerView>(R.id.rvMovieCategories)
        val rvRows = view.findViewById<RecyclerView>(R.id.rvMovieRows)
        val rvSearch = view.findViewById<RecyclerView>(R.id.rvMoviesSearch)
val etSearch = view.findViewById<EditText>(R.id.etSearchMovies)
val etCatSearch = view.findViewById<EditText>(R.id.etSearchMovieCategory)
val progress = view.findViewById<ProgressBar>(R.id.progressMovies)

        val ivHero = view.findViewById<ImageView>(R.id.ivHero)
        val tvHeroTitle = view.findViewById<TextView>(R.id.tvHeroTitle)
        val tvHeroGenre = view.findViewById<TextView>(R.id.tvHeroGenre)
        val tvHeroRating = view.findViewById<TextView>(R.id.tvHeroRating)

        // Category chips and row headers both route the click through ParentalMobileHelper with
        // this activity.
        movieCategoryAdapter = MovieCategoryAdapter { cat ->
            ParentalMobileHelper.onMovieCategoryClicked(this, cat)
        }
        rvCategories?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCategories?.adapter = movieCategoryAdapter

        movieRowAdapter = MovieRowAdapter(
            onMovieClick = { openMovieDetail(it) },
            onCategoryClick = { ParentalMobileHelper.onMovieCategoryClicked(this, it) },
            onContinueClick = { resumeContent(it) },
            onContinueDelete = { item ->
                lifecycleScope.launch { deleteMovieHistoryItem(this@MainActivity, item) }
            }
        )
        rvRows?.layoutManager = LinearLayoutManager(this)
        rvRows?.adapter = movieRowAdapter

        movieSearchAdapter = MovieAdapter({ openMovieDetail(it) }, useGridLayout = true)
        // Column count comes from gridColumns, so search results use 2 to 4 columns.
        rvSearch?.layoutManager = GridLayoutManager(this, gridColumns())
        rvSearch?.adapter = movieSearchAdapter

        // MovieSearchWatcher receives both the search grid and the rows list.
        etSearch?.addTextChangedListener(MovieSearchWatcher(rvSearch, rvRows, this))

        etCatSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters the activity's movieCategories by case-insensitive substring; an empty
                // query restores the full list.
                val q = s?.toString() ?: ""
                movieCategoryAdapter?.submitList(
                    if (q.isEmpty()) movieCategories
                    else movieCategories.filter { it.categoryName.contains(q, true) }
                )
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        lifecycleScope.launch {
            // Loading is delegated to showMoviesContent9, which receives the progress bar and the
            // hero views.
            showMoviesContent9(progress, tvHeroTitle, tvHeroGenre, tvHeroRating, ivHero)
        }

        contentFrame.addView(view)
    }

    /**
     * On success only "movie" entries are kept and their contentIds form the new set; a null
     * favorites list gives an empty set, and a failed call leaves the previous set untouched.
     */
    suspend fun loadMovieFavorites() {
        val result = repository.getFavorites()
        if (result is Result.Success) {
            movieFavoriteIds = result.data.favorites
                ?.filter { it.contentType == "movie" }
                ?.map { it.contentId }
                ?.toMutableSet()
                ?: LinkedHashSet()
        }
    }

    // Series cache
    var seriesCategories = listOf<SeriesCategoryEntity>()
    /**
     * seriesCategories feeds the series category filter; seriesFavoriteIds holds series ids as
     * strings for the heart icon.
     */
    var seriesFavoriteIds = mutableSetOf<String>()

    /**
     * The name string must equal the private opener's name, because guarded calls it by that name;
     * renaming only the method stops movie details from opening.
     */
    fun openMovieDetail(movie: MovieEntity) {
        // PIN/contraseña antes de abrir una película protegida; el detalle se invoca por nombre
        ClassicParental358.guarded(this, movie, "openMovieDetailClassicDirect358")
    }

    /**
     * Opens a category overlay with its own search: the loader fills a Ref with the list, which
     * becomes the base the search box filters by name. Until the loader returns, a search filters
     * an empty list and shows the empty layout.
     */
    private fun openMovieCategoryDetail(cat: MovieCategoryEntity) {
        val detail = openDetail(R.layout.view_movie_category_detail)
        movieCatDetailView = detail

       
        val tvCatTitle = detail.findViewById<TextView>(R.id.tvDetailCategory)
        val tvCatCount = detail.findViewById<TextView>(R.id.tvDetailCount)
        val rvCatMovies = detail.findViewById<RecyclerView>(R.id.rvDetailMovies)
        val progress = detail.findViewById<ProgressBar>(R.id.progressDetail)
        val etDetailSearch = detail.findViewById<EditText>(R.id.etDetailSearch)
        val btnBack = detail.findViewById<ImageView>(R.id.btnBackDetail)
        val layoutEmpty = detail.findViewById<LinearLayout>(R.id.layoutDetailEmpty)

        tvCatTitle.text = cat.categoryName
        
        // Closes through the ref, not the local view, so a ref already cleared by another path
        // makes the tap do nothing.
        btnBack.setOnClickListener {
        closeDetail(movieCatDetailView) { movieCatDetailView = null }
}

        val adapter = MovieAdapter({ openMovieDetail(it) }, useGridLayout = true).also {
            rvCatMovies.layoutManager = GridLayoutManager(this, gridColumns())
            rvCatMovies.adapter = it
        }

        var allDetailMovies = emptyList<MovieEntity>()

        etDetailSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                val results = if (q.isEmpty()) allDetailMovies
                else allDetailMovies.filter { it.name.contains(q, ignoreCase = true) }
                adapter.submitList(results)
                layoutEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The built-in rows (__top10__, __recent__, __favorites__) are resolved by the loader.
            allDetailMovies = Ref.ObjectRef<List<MovieEntity>>().also { loadOpenMovieCategoryDetail(it, cat, this@MainActivity, progress, tvCatCount, adapter, layoutEmpty) }.element
            adapter.submitList(allDetailMovies)
            // The count is the plain size: 37 titles show "37 películas"; an empty list also shows
            // the empty layout.
            tvCatCount.text = "${allDetailMovies.size} películas"
            progress.visibility = View.GONE
            if (allDetailMovies.isEmpty()) layoutEmpty.visibility = View.VISIBLE
        }
    }

    fun showSeriesContent() {
        // Mirrors showMoviesContent for series, with its own cached view, adapters and hero job.
        Content353.onBrowse(this)
        if (sessionManager.getUiStyle() == "classic") {
            showClassicBrowse(isSeries = true)
            return
        }
        ClassicMode358.orientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        applyImmersive(false)
        findViewById<View>(R.id.bottomNav)?.visibility = View.VISIBLE
        contentFrame.setPadding(0, 0, 0, (64 * resources.displayMetrics.density).toInt())
        setMobileTopBarVisible(true)

        seriesView?.let { cached ->
            val rv = cached.findViewById<RecyclerView>(R.id.rvSeriesRows)
            // Reuse requires rvSeriesRows to hold items, as on the movies tab.
            if (rv?.adapter != null && rv.adapter!!.itemCount > 0) {
                // Limpiar contentFrame completamente antes de usar la vista cacheada
                clearAllDetailRefs()
                (cached.parent as? ViewGroup)?.removeView(cached)
                contentFrame.removeAllViews()

                contentFrame.addView(cached)

                // Asegurar visibilidad y limpiar alpha por si venía de un detalle fullscreen
                contentFrame.visibility = View.VISIBLE
                contentFrame.alpha = 1f
                contentFrame.requestLayout()

                cached.visibility = View.VISIBLE
                cached.alpha = 1f
                cached.requestLayout()

                return
            }
        }

        // Only seriesHeroJob is cancelled; the movies hero keeps its own job.
        seriesHeroJob?.cancel()
        clearAllDetailRefs()
        contentFrame.removeAllViews()

        val view = layoutInflater.inflate(R.layout.view_series, contentFrame, false)
        seriesView = view
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(250).start()

        val rvCategories = view.findViewById<RecyclerView>(R.id.rvSeriesCategories)
        val rvRows = view.findViewById<RecyclerView>(R.id.rvSeriesRows)
        val rvSearch = view.findViewById<RecyclerView>(R.id.rvSeriesSearch)
       val etSearchS = view.findViewById<EditText>(R.id.etSearchSeries)
val etCatSearchS = view.findViewById<EditText>(R.id.etSearchSeriesCategory)
val progressS = view.findViewById<ProgressBar>(R.id.progressSeries)

        val ivHero = view.findViewById<ImageView>(R.id.ivSeriesHero)
        val tvHeroTitle = view.findViewById<TextView>(R.id.tvSeriesHeroTitle)
        val tvHeroGenre = view.findViewById<TextView>(R.id.tvSeriesHeroGenre)
        val tvHeroRating = view.findViewById<TextView>(R.id.tvSeriesHeroRating)

        seriesCategoryAdapter = SeriesCategoryAdapter { cat ->
            ParentalMobileHelper.onSeriesCategoryClicked(this, cat)
        }
        rvCategories?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCategories?.adapter = seriesCategoryAdapter

        // Deletes from the series rows go to showSeriesContent51 inside a coroutine.
        seriesRowAdapter = SeriesRowAdapter(
            onSeriesClick = { openSeriesDetail(it) },
            onCategoryClick = { ParentalMobileHelper.onSeriesCategoryClicked(this, it) },
            onContinueClick = { resumeContent(it) },
            onContinueDelete = { item ->
                lifecycleScope.launch { showSeriesContent51(item) }
            }
        )
        rvRows?.layoutManager = LinearLayoutManager(this)
        rvRows?.adapter = seriesRowAdapter

        seriesSearchAdapter = SeriesAdapter({ openSeriesDetail(it) }, useGridLayout = true)
        rvSearch?.layoutManager = GridLayoutManager(this, gridColumns())
        rvSearch?.adapter = seriesSearchAdapter

        // Search switch: oculta filas y muestra grilla
        etSearchS?.addTextChangedListener(SeriesSearchWatcher(rvSearch, rvRows, this))

        etCatSearchS?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                // Filters seriesCategories by case-insensitive substring; an empty query restores
                // the full list.
                seriesCategoryAdapter?.submitList(
                    if (q.isEmpty()) seriesCategories
                    else seriesCategories.filter { it.categoryName.contains(q, true) }
                )
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        lifecycleScope.launch {
            // SeriesContentLoader does the loading with the progress bar and hero views, run from
            // this coroutine.
            SeriesContentLoader(progressS, this@MainActivity, tvHeroTitle, tvHeroGenre, tvHeroRating, ivHero).load()
        }

        contentFrame.addView(view)
    }

    /**
     * Same as loadMovieFavorites but keeps "series" entries.
     */
    suspend fun loadSeriesFavorites() {
        val result = repository.getFavorites()
        if (result is Result.Success) {
            seriesFavoriteIds = result.data.favorites
                ?.filter { it.contentType == "series" }
                ?.map { it.contentId }
                ?.toMutableSet()
                ?: LinkedHashSet()
        }
    }

/**
 * Passed from launchResumeContent to the next movie detail opening, which reads it and resets it
 * to 0; only the Resume choice sets a non-zero value.
 */
var pendingResumeSeconds: Int = 0
var pendingOpenResumeDetail: Boolean = false

internal fun launchResumeContent(item: WatchHistoryItem, openDetail: Boolean) {
    // Resume stores the item's progress and start-over stores 0; the coroutine reads the field
    // when it builds the intent.
    pendingResumeSeconds = if (openDetail) item.progressSeconds else 0

    lifecycleScope.launch {
        val intent = buildResumeIntent(this@MainActivity, item)
        if (intent != null) {
            // Agregar resume_seconds al intent
            if (pendingResumeSeconds > 0 && intent.component?.className?.contains("PlayerActivity") == true) {
                intent.putExtra("resume_seconds", pendingResumeSeconds)
            }
            startActivity(intent)
        } else {
            // A null intent means no playback target was built, so only a toast is shown.
            Toast.makeText(this@MainActivity, "No se pudo obtener la URL de reproducción", Toast.LENGTH_SHORT).show()
        }
    }
}

    // Diálogo "Reanudar / Desde el inicio" para un ítem del historial
    fun playResumeContent(item: WatchHistoryItem) {
        // Resume passes the saved progress and start-over passes 0; dismissing the dialog launches
        // nothing.
        pendingOpenResumeDetail = false
        AlertDialog.Builder(this)
            .setTitle("Continuar viendo")
            .setMessage("Tienes un punto de reproducción guardado. ¿Cómo deseas reproducir?")
            .setPositiveButton("Reanudar") { _, _ -> launchResumeContent(item, true) }
            .setNegativeButton("Desde el inicio") { _, _ -> launchResumeContent(item, false) }
            .setCancelable(true)
            .show()
    }

    // ====================================================
    // MOVIE DETAIL
    // ====================================================

  private fun openMovieDetailClassicDirect358(movie: MovieEntity) {
    // Picks the classic or regular layout, fills the fields, then resolves the resume point and
    // container extension in a coroutine; the play button reads both when tapped, so a tap before
    // that coroutine finishes uses the earlier values.
    val detail = openDetail(if (isClassic()) R.layout.view_movie_detail_classic else R.layout.view_movie_detail)
    movieDetailView = detail

    val ivBackdrop = detail.findViewById<ImageView>(R.id.ivDetailBackdrop)
    val btnBack = detail.findViewById<ImageView>(R.id.btnDetailBack)
    val btnFav = detail.findViewById<ImageView>(R.id.btnDetailFavorite)
    val tvTitle = detail.findViewById<TextView>(R.id.tvDetailTitle)
    val tvYear = detail.findViewById<TextView>(R.id.tvDetailYear)
    val tvGenre = detail.findViewById<TextView>(R.id.tvDetailGenre)
    val tvPlot = detail.findViewById<TextView>(R.id.tvDetailPlot)
    val tvRating = detail.findViewById<TextView>(R.id.tvDetailRating)
    val btnPlay = detail.findViewById<LinearLayout>(R.id.btnDetailPlay)
    val rvSimilar = detail.findViewById<RecyclerView>(R.id.rvDetailSimilar)
    val tvSimTitle = detail.findViewById<TextView>(R.id.tvDetailSimilarTitle)

    tvTitle.text = movie.name
    // The year is the first four characters of releaseDate; null gives an empty label.
    tvYear.text = movie.releaseDate?.take(4) ?: ""
    tvGenre.text = movie.genre ?: ""
    tvPlot.text = movie.plot ?: "Sinopsis no disponible para este título."
    // The placeholder plot is set first; MovieSynopsisLoader then receives the same TextView and
    // the stream id.
    MovieSynopsisLoader.load(
        this,
        movie.streamId,
        tvPlot
    )
    tvRating.text = movie.rating ?: ""

    if (!movie.streamIcon.isNullOrEmpty()) {
        Glide.with(this).load(movie.streamIcon).centerCrop().into(ivBackdrop)
    }

    // Favorite ids are strings, so the numeric streamId is converted before the lookup.
    updateFavIcon(btnFav, movieFavoriteIds.contains(movie.streamId.toString()))
    btnFav.setOnClickListener {
        lifecycleScope.launch { FavoriteToggleAction(this@MainActivity, movie, btnFav)() }
    }

    // --- variables para reanudar ---
    var resumeSeconds = 0
    var savedExt: String? = null
    val tvPlayLabel = detail.findViewById<TextView>(R.id.tvDetailPlayLabel)

    // 1) Si venimos desde "Continuar viendo", estos valores mandan
    resumeSeconds = pendingResumeSeconds
    if (resumeSeconds > 0) {
        tvPlayLabel?.text = "Reanudar"
    }
    // Reset right after reading, so a detail opened any other way starts at 0 unless history gives
    // a point.
    pendingResumeSeconds = 0 // limpiamos para no contaminar otras aperturas

    // 2) Cargar progreso guardado en background
    lifecycleScope.launch {
        // 2.1) Si NO venimos desde "Continuar viendo", buscar watch_history
        if (resumeSeconds == 0) {
            try {
                // Picks the newest history entry for this movie and uses its progress only when
                // more than 30 seconds remain; with 25 seconds left the movie plays from the
                // start.
                val historyResponse = repository.getHistory()
                if (historyResponse is Result.Success) {
                    val hist = historyResponse.data.items.orEmpty()
                        .filter { it.contentType == "movie" && it.contentId == movie.streamId.toString() }
                        .maxByOrNull { it.watchedAt }

                    if (hist != null && hist.remainingSeconds > 30) {
                        resumeSeconds = hist.progressSeconds
                        tvPlayLabel?.text = "Reanudar"
                    }
                }
            } catch (e: Exception) {}
        }

        // 2.2) Obtener extensión guardada si existe
        try {
            // Extension saved under "<streamId>_ext" in resume_positions; an empty value leaves
            // savedExt null.
            val extStr = getSharedPreferences("resume_positions", MODE_PRIVATE)
                .getString("${movie.streamId}_ext", "") ?: ""
            if (extStr.isNotEmpty()) savedExt = extStr
        } catch (e: Exception) {}
    }

    // PLAY con diálogo si hay progreso
    btnPlay.setOnClickListener {
        // Extension order: the saved value, then the movie's own, then "mp4".
        val ext = savedExt ?: movie.containerExtension ?: "mp4"
        val movieUrl = xtreamService.getMovieStreamUrl(movie.streamId, ext)

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("stream_url", movieUrl)
            putExtra("content_id", movie.streamId.toString())
            putExtra("content_name", movie.name)
            putExtra("content_type", "movie")
            putExtra("content_logo", movie.streamIcon ?: "")
            putExtra("is_live", false)
            putExtra("category_id", movie.categoryId)
            putExtra("resume_seconds", resumeSeconds)
        }

        if (resumeSeconds > 0) {
            AlertDialog.Builder(this)
                .setTitle("Continuar viendo")
                .setMessage("Tienes un punto de reproducción guardado. ¿Cómo deseas reproducir?")
                .setPositiveButton("Reanudar") { _, _ ->
                    startActivity(intent)
                }
                .setNegativeButton("Desde el inicio") { _, _ ->
                    val freshIntent = Intent(intent).apply {
                        // A copy of the intent with resume_seconds set to 0; the original keeps
                        // the saved point.
                        putExtra("resume_seconds", 0)
                    }
                    startActivity(freshIntent)
                }
                .show()
        } else {
            startActivity(intent)
        }
    }

    btnBack.setOnClickListener { closeDetail(movieDetailView) { movieDetailView = null } }

    // Up to 12 random other titles from the same cached category; when none are found the section
    // stays hidden.
    if (!movie.categoryId.isNullOrEmpty()) {
        lifecycleScope.launch {
            val similar = cacheRepository.getMovies(movie.categoryId)
                .filter { it.streamId != movie.streamId }
                .shuffled().take(12)
            if (similar.isNotEmpty()) {
                tvSimTitle.visibility = View.VISIBLE
                rvSimilar.layoutManager =
                    LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
                rvSimilar.adapter =
                    MovieAdapter({ openMovieDetail(it) }).apply { submitList(similar) }
            }
        }
    }
}

    // ====================================================
    // SERIES DETAIL (fullscreen overlay)
    // ====================================================

    private fun openSeriesDetailClassicDirect358(series: SeriesEntity) {
    // Three coroutines run independently: history for per-episode progress and the Continuar
    // button, series info for seasons and episodes, and the cache for similar series.
    val detail = openDetail(if (isClassic()) R.layout.view_series_detail_classic else R.layout.view_series_detail)
    seriesDetailView = detail

    val ivBackdrop = detail.findViewById<ImageView>(R.id.ivSeriesDetailBackdrop)
    val btnBack = detail.findViewById<ImageView>(R.id.btnSeriesDetailBack)
    val btnFav = detail.findViewById<ImageView>(R.id.btnSeriesDetailFavorite)
    val tvTitle = detail.findViewById<TextView>(R.id.tvSeriesDetailTitle)
    val tvGenre = detail.findViewById<TextView>(R.id.tvSeriesDetailGenre)
    val tvPlot = detail.findViewById<TextView>(R.id.tvSeriesDetailPlot)
    val tvRating = detail.findViewById<TextView>(R.id.tvSeriesDetailRating)
    val rvSeasons = detail.findViewById<RecyclerView>(R.id.rvSeasons)
    val rvEpisodes = detail.findViewById<RecyclerView>(R.id.rvEpisodes)

    tvTitle.text = series.name
    tvGenre.text = series.genre ?: ""
    tvPlot.text = series.plot ?: "Sinopsis no disponible para este título."
    tvRating.text = series.rating ?: ""

    if (!series.cover.isNullOrEmpty()) {
        Glide.with(this).load(series.cover).centerCrop().into(ivBackdrop)
    }

    updateFavIcon(btnFav, seriesFavoriteIds.contains(series.seriesId.toString()))
    btnFav.setOnClickListener {
        lifecycleScope.launch { ToggleSeriesFavoriteAction(this@MainActivity, series, btnFav)() }
    }

    btnBack.setOnClickListener {
        closeDetail(seriesDetailView) { seriesDetailView = null }
    }

    // The season on screen; the episode click reads it when tapped to build the player's
    // previous/next arrays.
    var currentEpisodes: List<EpisodeItem> = emptyList()
    // Progreso de episodios por episodeId
    var seriesProgress: Map<String, Int> = emptyMap()

    val episodeAdapter = EpisodeAdapter { episode ->
        val ext = episode.containerExtension ?: "mkv"
        // The extension defaults to "mkv" when the episode has none.
        val episodeUrl = xtreamService.getEpisodeStreamUrl(episode.episodeId.toString(), ext)
        // Kept for the "Continuar" button, which replays the last episode from this URL.
        getSharedPreferences("resume_positions", MODE_PRIVATE).edit().putString("${episode.episodeId}_url", episodeUrl).apply()
        val savedPosMs = seriesProgress[episode.episodeId.toString()] ?: 0
        // Progress is kept in milliseconds: 95 s of history is 95000 ms, above 30000, so resumeSec
        // is 95 and the dialog appears; 20 s gives 20000 and the episode plays from the start.
        val resumeSec = if (savedPosMs > 30_000) savedPosMs / 1000 else 0

        // With season and episode numbers above 0 the name is "<series> S2:E5 • <title>";
        // otherwise it is the series name plus an optional title.
        val epName = buildString {
            if (episode.seasonNum > 0 && episode.episodeNum > 0) {
                append("${series.name} S${episode.seasonNum}:E${episode.episodeNum}")
                if (!episode.title.isNullOrEmpty()) append(" • ${episode.title}")
            } else {
                append(series.name)
                if (!episode.title.isNullOrEmpty()) append(" • ${episode.title}")
            }
        }

        val playerIntent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("stream_url", episodeUrl)
            putExtra("content_id", episode.episodeId.toString())
            putExtra("content_name", epName)
            putExtra("content_type", "series")
            putExtra("content_logo", episode.thumbnail ?: series.cover ?: "")
            putExtra("is_live", false)
            putExtra("series_id", series.seriesId)
            putExtra("series_name", series.name)
            putExtra("episode_id", episode.episodeId.toString())
            putExtra("episode_num", episode.episodeNum)
            putExtra("season_num", episode.seasonNum)
            putExtra("category_id", series.categoryId)
            // The shown season, for the player's previous/next episode.
            putExtra("episode_ids", currentEpisodes.map { it.episodeId }.toIntArray())
            putExtra("episode_exts", currentEpisodes.map { it.containerExtension }.toTypedArray())
            putExtra("episode_names", currentEpisodes.map { "${series.name} S${it.seasonNum}:E${it.episodeNum}" + if (it.title.isNotEmpty()) " • ${it.title}" else "" }.toTypedArray())
            // Index of the tapped episode in that list, or -1 when currentEpisodes no longer holds
            // it.
            putExtra("episode_current", currentEpisodes.indexOfFirst { it.episodeId == episode.episodeId })
        }

        if (resumeSec > 0) {
            AlertDialog.Builder(this)
                .setTitle("Continuar viendo")
                .setMessage("¿Reanudar desde donde lo dejaste?")
                .setPositiveButton("Reanudar") { _, _ ->
                    startActivity(Intent(playerIntent).apply { putExtra("resume_seconds", resumeSec) })
                }
                .setNegativeButton("Desde el inicio") { _, _ ->
                    startActivity(Intent(playerIntent).apply { putExtra("resume_seconds", 0) })
                }
                .show()
        } else {
            startActivity(playerIntent)
        }
    }

    rvEpisodes.layoutManager = LinearLayoutManager(this)
    rvEpisodes.adapter = episodeAdapter

    val btnContinue = detail.findViewById<LinearLayout>(R.id.btnSeriesContinue)
    val tvContinueLabel = detail.findViewById<TextView>(R.id.tvSeriesContinueLabel)

    // Update progreso
    lifecycleScope.launch {
        try {
            val historyResponse = repository.getHistory()
            if (historyResponse is Result.Success) {
                val seriesHistory = historyResponse.data.items.orEmpty()
                    // Episodes are saved as "series" named "<series> S1:E3 • …" here (see the
                    // episode intent below) or "<series> - T1·E3" by the TV; a series id when the history has one.
                    .filter { it.contentType == "series" && (it.seriesId == series.seriesId || it.contentName.startsWith("${series.name} S") || it.contentName.startsWith("${series.name} - T")) && it.episodeId != null }
                    .sortedBy { it.watchedAt }
                // Sorted oldest to newest: associate lets later entries overwrite earlier ones, so
                // each episode gets its newest progress, and last() is the most recent episode.
                if (seriesHistory.isNotEmpty()) {
                    seriesProgress = seriesHistory.associate { h ->
                        h.episodeId!! to (h.progressSeconds * 1000L).toInt()
                    }
                    val lastWatched = seriesHistory.last()
                    val prefs = getSharedPreferences("resume_positions", MODE_PRIVATE)
                    val epUrl = prefs.getString("${lastWatched.episodeId}_url", null)
                    // The button appears only when an earlier tap here stored that episode's URL
                    // and more than 30 seconds were watched.
                    if (epUrl != null && lastWatched.progressSeconds > 30) {
                        btnContinue.visibility = View.VISIBLE
                        // Without a season number the label is just "Continuar" plus the name;
                        // otherwise season and episode are included, with a missing episode number
                        // shown as "null".
                        tvContinueLabel.text = if (lastWatched.seasonNum == null) "Continuar ${lastWatched.contentName}" else
                            "Continuar S${lastWatched.seasonNum}:E${lastWatched.episodeNum} • ${lastWatched.contentName}"
                        btnContinue.setOnClickListener {
                            startActivity(Intent(this@MainActivity, PlayerActivity::class.java).apply {
                                putExtra("stream_url", epUrl)
                                putExtra("content_id", lastWatched.episodeId!!)
                                putExtra("content_name", lastWatched.contentName)
                                putExtra("content_type", "series")
                                putExtra("content_logo", lastWatched.posterUrl ?: "")
                                putExtra("is_live", false)
                                putExtra("series_id", lastWatched.seriesId)
                                putExtra("series_name", lastWatched.contentName)
                                putExtra("episode_id", lastWatched.episodeId)
                                putExtra("episode_num", lastWatched.episodeNum ?: 0)
                                putExtra("season_num", lastWatched.seasonNum ?: 0)
                                putExtra("resume_seconds", lastWatched.progressSeconds)
                            })
                        }
                    }
                }
            }
        } catch (e: Exception) {}
    }

    // Carga temporadas
    lifecycleScope.launch {
        val seriesInfo = xtreamService.getSeriesInfo(series.seriesId)
        // A null series info ends this coroutine, and the season and episode lists stay empty.
        if (seriesInfo == null) return@launch

        val seasons = mutableListOf<Int>()
        val episodesMap = mutableMapOf<Int, List<EpisodeItem>>()
        // Season chips come from the keys of the "episodes" object ("seasons" is a list in the
        // get_series_info answer); episodes are then grouped under the same keys.
        seriesInfo.optJSONObject("episodes")?.keys()?.forEach { key -> key.toIntOrNull()?.let { seasons.add(it) } }

        // Season taps swap currentEpisodes and refill the list; a season with no episodes shows an
        // empty list.
        val seasonAdapter = SeasonAdapter(seasons) { seasonNum ->
            currentEpisodes = episodesMap[seasonNum] ?: emptyList()
            episodeAdapter.submitEpisodes(currentEpisodes)
        }
        rvSeasons.layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
        rvSeasons.adapter = seasonAdapter

        seriesInfo.optJSONObject("episodes")?.let { episodesObj ->
            episodesObj.keys().forEach { seasonKey ->
                val array = episodesObj.optJSONArray(seasonKey) ?: return@forEach
                val episodeList = mutableListOf<EpisodeItem>()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    // Image and duration come in the episode's "info" object.
                    val info = obj.optJSONObject("info")
                    episodeList.add(
                        EpisodeItem(
                            episodeId = obj.optInt("id"),
                            episodeNum = obj.optInt("episode_num"),
                            title = obj.optString("title"),
                            containerExtension = obj.optString("container_extension", "mkv"),
                            thumbnail = info?.optString("movie_image"),
                            duration = info?.optString("duration"),
                            seasonNum = obj.optInt("season")
                        )
                    )
                }
                // Non-numeric season keys are skipped here, just as when the chips were built.
                episodesMap[seasonKey.toIntOrNull() ?: return@forEach] = episodeList
            }
        }

        // The first key in the JSON object's order is the season shown first.
        if (seasons.isNotEmpty()) {
            currentEpisodes = episodesMap[seasons.first()] ?: emptyList()
            episodeAdapter.submitEpisodes(currentEpisodes)
        }
    }

    val tvSimTitle = detail.findViewById<TextView>(R.id.tvDetailSimilarTitle)
    val rvSimilar = detail.findViewById<RecyclerView>(R.id.rvDetailSimilar)
    lifecycleScope.launch {
        // A null category id searches the cache with an empty id.
        val similar = cacheRepository.getSeries(series.categoryId ?: "")
            .filter { it.seriesId != series.seriesId }.shuffled().take(12)
        if (similar.isNotEmpty()) {
            tvSimTitle.visibility = View.VISIBLE
            rvSimilar.layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            rvSimilar.adapter = SeriesAdapter({
                // The current ref is nulled first; openDetail removes the old overlay and the new
                // opener sets the ref again.
                seriesDetailView = null; openSeriesDetail(it)
            }).apply { submitList(similar) }
        }
    }
}

    /**
     * Same pattern as the movie category overlay: LoadCategorySeriesAction fills the Ref, and its
     * list becomes the base for the name search.
     */
    private fun openSeriesCategoryDetail(cat: SeriesCategoryEntity) {
        val detail = openDetail(R.layout.view_series_category_detail)
        seriesCatDetailView = detail

        val tvCatTitle = detail.findViewById<TextView>(R.id.tvSeriesDetailCategory)
        val tvCatCount = detail.findViewById<TextView>(R.id.tvSeriesDetailCount)
        val rvSeries = detail.findViewById<RecyclerView>(R.id.rvSeriesDetailList)
        val progress = detail.findViewById<ProgressBar>(R.id.progressSeriesDetail)
        val etSearch = detail.findViewById<EditText>(R.id.etSeriesDetailSearch)
       val btnBack = detail.findViewById<ImageView>(R.id.btnBackSeriesDetail)
       val layoutEmpty = detail.findViewById<LinearLayout>(R.id.layoutSeriesDetailEmpty)

        tvCatTitle.text = cat.categoryName
        
        btnBack.setOnClickListener {
        closeDetail(seriesCatDetailView) { seriesCatDetailView = null }
}

        val adapter = SeriesAdapter({ openSeriesDetail(it) }, useGridLayout = true).also {
            rvSeries.layoutManager = GridLayoutManager(this, gridColumns())
            rvSeries.adapter = it
        }

        var allDetailSeries = emptyList<SeriesEntity>()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                val results = if (q.isEmpty()) allDetailSeries
                else allDetailSeries.filter { it.name.contains(q, ignoreCase = true) }
                adapter.submitList(results)
                layoutEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            allDetailSeries = Ref.ObjectRef<List<SeriesEntity>>().also { LoadCategorySeriesAction(it, cat, this@MainActivity, progress, tvCatCount, adapter, layoutEmpty)() }.element
            adapter.submitList(allDetailSeries)
            tvCatCount.text = "${allDetailSeries.size} series"
            progress.visibility = View.GONE
            if (allDetailSeries.isEmpty()) layoutEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * As with movies, the string must equal the private series opener's name.
     */
    fun openSeriesDetail(series: SeriesEntity) {
        // PIN/contraseña antes de abrir una serie protegida; el detalle se invoca por nombre
        ClassicParental358.guarded(this, series, "openSeriesDetailClassicDirect358")
    }

    // ====================================================
    // HELPERS
    // ====================================================

    private fun gridColumns(): Int {
        val dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // Width in dp over 120, held to 2..4: 1080 px at density 2.75 is about 393 dp, and 393 /
        // 120 = 3.3, so 3 columns.
        return (dp / 120).toInt().coerceIn(2, 4)
    }

    /**
     * Continue-watching taps from home and the row adapters all go through
     * Navigation355.openHistory.
     */
    private fun resumeContent(item: WatchHistoryItem) {
        // Abre el título del historial a través de Navigation355
        Navigation355.openHistory(this, item)
    }

    internal fun updateFavIcon(btn: ImageView, isFav: Boolean) {
        // Filled heart with one tint when favorited, outline with a grey tint otherwise.
        btn.setImageResource(if (isFav) R.drawable.ic_favorite_filled else R.drawable.ic_favorite)
        btn.setColorFilter(if (isFav) 0xFFEF4444.toInt() else 0xFF8C8C8C.toInt())
    }

    /**
     * Only forgets the refs and hides the top back button; the views stay in the frame, so callers
     * remove them themselves.
     */
    private fun clearAllDetailRefs() {
        setTopBackVisible(false)
        movieCatDetailView = null
        movieDetailView = null
        seriesCatDetailView = null
        seriesDetailView = null
    }

    // ====================================================
    // CICLO DE VIDA
    // ====================================================

    override fun onPause() {
        // These hooks run before super.onPause.
        Content353.onPaused(this)
        DailySyncPolicy.onMainPaused(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Update, content and daily-sync hooks run on every resume, before any tab handling.
        AppUpdateManager354.onResumed(this)
        Content353.onResumed(this)
        DailySyncPolicy.onMainResumed(this)
        // Solo volvemos a vertical si no está activo el estilo clásico
        if (!isClassic()) {
            // Portrait is forced again only outside the classic style.
            ClassicMode358.orientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // Si volvemos de LiveTVActivity, restaurar tab HOME
        if (currentTab == 1) {
            // currentTab is 1 only after the live TV tab started LiveTVActivity, so returning from
            // it shows home.
            selectTab(0)
            showHomeContent()
            return
        }
        // Si no hay ningún detalle abierto, asegurarse de que el contentFrame es visible
        if (movieDetailView == null && seriesDetailView == null
            && movieCatDetailView == null && seriesCatDetailView == null) {
            // Limpiar referencias del botón atrás y restaurar el root visible del tab actual
            setTopBackVisible(false)
            // The frame is touched only once bindViews has assigned it.
            if (::contentFrame.isInitialized) {
                contentFrame.visibility = View.VISIBLE
                contentFrame.alpha = 1f
                contentFrame.requestLayout()

                // Same restore as closeDetail: a root at index 0 is made visible, and the current
                // tab is rebuilt only when the frame is empty.
                if (contentFrame.childCount > 0) {
                    val root = contentFrame.getChildAt(0)
                    if (root != null) {
                        root.visibility = View.VISIBLE
                        root.alpha = 1f
                        root.requestLayout()
                        return
                    }
                }
                // fallback si quedó vacío
                when (currentTab) {
                    2 -> showMoviesContent()
                    3 -> showSeriesContent()
                    4 -> showAccountContent()
                    else -> showHomeContent()
                }
            }
        } else {
            // Hay un detalle abierto — restaurarlo bien
            setTopBackVisible(true)
            // With an overlay open, only the frame's visibility and alpha are reset; the overlay
            // itself is not touched.
            if (::contentFrame.isInitialized) {
                contentFrame.visibility = View.VISIBLE
                contentFrame.alpha = 1f
                contentFrame.requestLayout()
            }
        }
    }

    // ====================================================
    // VISTAS PERSISTENTES — helpers para abrir detalles directo
    // ====================================================

    fun onSectionBack(view: View) {
        // Mismo comportamiento que el botón físico atrás
        onBackPressed()
    }

    // Abre el detalle de una categoría de películas y la marca como seleccionada
    fun openMovieCategoryDetailDirect(cat: MovieCategoryEntity?) {
        // A null category is ignored; otherwise the chip is marked selected before the overlay
        // opens.
        if (cat == null) return
        movieCategoryAdapter?.setSelected(cat.categoryId)
        openMovieCategoryDetail(cat)
    }
    // Abre el detalle de una categoría de series y la marca como seleccionada
    fun openSeriesCategoryDetailDirect(cat: SeriesCategoryEntity?) {
        if (cat == null) return
        seriesCategoryAdapter?.setSelected(cat.categoryId)
        openSeriesCategoryDetail(cat)
    }

    // ====================================================
// BOTÓN ATRÁS ARRIBA (visible en TODAS las vistas detalle)
// ====================================================
fun setTopBackVisible(visible: Boolean) {
    // The lookup covers the whole activity and returns the first view with this id, if any; when
    // none is attached the call does nothing.
    val btn = findViewById<View?>(R.id.btnBackDetail) ?: return
    if (visible) {
        btn.visibility = View.VISIBLE
    } else {
        btn.visibility = View.GONE
    }
}
    // Barra superior del mobile
    private fun setMobileTopBarVisible(visible: Boolean) {
        findViewById<View>(R.id.tvNavBar)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        // Compensar el padding top para que el contenido no tape la barra.
        if (::contentFrame.isInitialized) {
            // Top padding is 58 dp (174 px at density 3) while the bar shows and 0 otherwise; the
            // bottom padding set by the caller is kept.
            val density = resources.displayMetrics.density
            contentFrame.setPadding(0,
                if (visible) (58f * density).toInt() else 0,
                0, contentFrame.paddingBottom)
        }
    }

    // Pestañas de navegación de la barra superior.
    fun navigateToMoviesFromHome() { selectTab(2); showMoviesContent() }

    fun navigateToSeriesFromHome() { selectTab(3); showSeriesContent() }

    /** Busca actualizaciones de la app. */
    fun onCheckUpdates(v: View) {
        // Passes this activity and true to UpdateChecker.checkForUpdates; the View argument is not
        // read.
        UpdateChecker.checkForUpdates(this, true)
    }

    /**
     * Deep-link: traduce el extra a la pestaña pedida; sin extra, Home.
     */
    override fun onNewIntent(intent: Intent?) {
        // Priority: open_home, then open_account, open_movies and open_series; with no flag home
        // is shown, and any open overlay is dropped when the show method clears the frame.
        super.onNewIntent(intent)
        setIntent(intent)   // para que getIntent().getBooleanExtra(...) vea el nuevo
        if (intent == null) return
        when {
            intent.getBooleanExtra("open_home", false) -> { selectTab(0); showHomeContent() }
            intent.getBooleanExtra("open_account", false) -> { selectTab(4); showAccountContent() }
            intent.getBooleanExtra("open_movies", false) -> { selectTab(2); showMoviesContent() }
            intent.getBooleanExtra("open_series", false) -> { selectTab(3); showSeriesContent() }
            else -> { selectTab(0); showHomeContent() }
        }
    }

    /**
     * profileChosen lives as long as the process; onCreate can also restore it from
     * ProfileRuntimeState, and switchProfile clears both.
     */
    companion object {
        // Track en memoria: se resetea solo si el proceso muere.
        @JvmStatic
        var profileChosen = false
    }

    // -------- Estado del Home Clásico --------
    private var classicClockJob: Job? = null
    // Hero del Home (filtrado por control parental al leerse)
    var heroMovies: List<MovieEntity> = emptyList()
        get() = ParentalFilterHelper.filterContentList(this, field)
    /**
     * These getters filter through ParentalFilterHelper on every read while the backing field
     * keeps the full list, so a change in parental settings applies on the next read without
     * reassigning; heroMovies works the same way.
     */
    var heroSeriesList: List<SeriesEntity> = emptyList()
        get() = ParentalFilterHelper.filterContentList(this, field)
    var heroMoviesIndex = 0
    var heroSeriesIndex = 0
    // Contenido del estilo clásico (filtrado por control parental al leerse)
    var classicMovies: List<MovieEntity> = emptyList()
        get() = ParentalFilterHelper.filterContentList(this, field)
    /**
     * Same filter-on-read rule as the hero lists, applied to the classic-style content.
     */
    var classicSeries: List<SeriesEntity> = emptyList()
        get() = ParentalFilterHelper.filterContentList(this, field)
    // Filas "Continuar viendo"
    var classicContinueMovieIds = listOf<String>()
    var classicContinueSeriesNames = listOf<String>()
}
