/*
 * Runs the TV main screen: a nav bar of tabs above a content frame that shows one tab's layout at
 * a time. Each show method inflates a layout or reuses a cached one, swaps it in with
 * switchContent, and hands it to a helper object whose load() fills it. Focus is gated: content
 * descendants stay blocked while the nav has focus, and only a DPAD_DOWN on a nav item opens the
 * gate, through focusContent and the per-tab contentEntryId. currentTab is the shared state that
 * drives the indicators, label colors, back handling and focus return. onCreate needs
 * profileChosen to be set and otherwise redirects to profile selection; the player is started for
 * a result that restores the live tab's position.
 */
package com.dorvera.tv.ui.tv

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.AppExitDialogs
import com.dorvera.tv.utils.AppUpdateManager354
import com.dorvera.tv.utils.Content353
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.Navigation355
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SessionGuard
import com.dorvera.tv.utils.SessionManager
import com.dorvera.tv.utils.UpdateChecker

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Activity holding the nav, the content frame, the cached tab views and the helpers that load
 * them.
 */
class TvMainActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var repository: AppRepository
    /**
     * xtreamService and cacheRepository are internal rather than private, so other classes in the
     * module can read them from this activity.
     */
    internal lateinit var xtreamService: XtreamService
    internal lateinit var cacheRepository: CacheRepository

    private lateinit var tvNavBar: LinearLayout
    private lateinit var tvContentFrame: FrameLayout

    // Nav buttons
    private lateinit var tvTabHome: LinearLayout
    private lateinit var tvTabLive: LinearLayout
    private lateinit var tvTabMovies: LinearLayout
    private lateinit var tvTabSeries: LinearLayout
    private lateinit var tvTabAccount: LinearLayout

    // Nav labels
    private lateinit var tvLabelHome: TextView
    private lateinit var tvLabelLive: TextView
    private lateinit var tvLabelMovies: TextView
    private lateinit var tvLabelSeries: TextView
    private lateinit var tvLabelAccount: TextView

    // Indicators
    private lateinit var tvIndicatorHome: View
    private lateinit var tvIndicatorLive: View
    private lateinit var tvIndicatorMovies: View
    private lateinit var tvIndicatorSeries: View
    private lateinit var tvIndicatorAccount: View

    // Search tab
    private lateinit var tvTabSearch: LinearLayout
    /**
     * Sync tab and sync icon are nullable because findViewById returns null when the layout has no
     * such view; every use goes through a safe call or listOfNotNull.
     */
    private var tvTabSync: LinearLayout? = null
    private lateinit var tvIndicatorSearch: View
    private lateinit var tvSearchIcon: ImageView
    private var tvSyncIcon: ImageView? = null

    /**
     * Rebuilt on each access; indexes 0..4 match the currentTab values for home, live, movies,
     * series and account, while search (5) is not in this list.
     */
    private val tabs: List<LinearLayout> get() = listOf(tvTabHome, tvTabLive, tvTabMovies, tvTabSeries, tvTabAccount)
    /**
     * 0 home, 1 live, 2 movies, 3 series, 4 account, 5 search; the sync tab never becomes current.
     */
    private var currentTab = 0
    /**
     * Fallback ARGB color, replaced in onCreate only when the session color string parses.
     */
    private var primaryColor = 0xFF2563EB.toInt()
    /**
     * Home, movies, series and account views are cached so a tab revisit reuses the view and its
     * helper state; live and search are inflated again on every visit.
     */
    private var homeView:      View? = null
    private var moviesView:    View? = null
    private var seriesView:    View? = null
    private var accountView:   View? = null
    /**
     * Load jobs kept so a fresh load can cancel the previous one; the classic and regular variants
     * share the same job field.
     */
    private var moviesJob:    Job? = null
    private var heroJob:      Job? = null
    // View que recebe foco ao entrar no conteúdo de cada aba
    private var contentEntryId: Int = 0

    /**
     * Label colors: the selected tab is white, a focused tab is light grey, and the others are
     * darker grey; paintTabs picks one per label.
     */
    private val colorSelected = Color.WHITE
    private val colorFocused  = 0xFFE8E8E8.toInt()
    private val colorIdle     = 0xFFAAAAAA.toInt()

    /**
     * Every path that leaves the live tab calls release() and nulls this field, so at most one
     * live helper is held.
     */
    private var liveFragment: TvLiveFragment? = null
    /**
     * Set by launchResumeContent; internal so other classes in the module can read it.
     */
    internal var pendingResumeSeconds: Int = 0
    private var moviesFragment: TvMoviesFragment? = null
    private var seriesFragment: TvSeriesFragment? = null
    private var searchFragment: TvSearchFragment? = null

    /**
     * Kept in the companion so the flag outlives one activity instance within the process;
     * switchProfile clears it.
     */
    companion object {
        @JvmStatic
        var profileChosen = false
    }

    /**
     * Setup order matters: the view fields are lateinit, so bindViews must run before any method
     * that touches the nav or the content frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The guards start before the profile check, so they also run when this instance redirects
        // at once.
        SessionGuard.start(this)
        ParentalGuard.scanDatabaseForAdultCategories(this)

        // Restaura estado do perfil após recriação da Activity
        if (ProfileRuntimeState.isChosen(this)) profileChosen = true

        // Sem perfil escolhido neste processo: abre a seleção de perfis.
        if (!profileChosen) {
            // Finishing before setContentView means no view field gets bound; the return keeps the
            // rest of onCreate from touching them.
            startActivity(Intent(this, TvProfilesActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_tv_main)

        sessionManager = SessionManager(this)
        repository     = AppRepository(sessionManager)
        xtreamService  = XtreamService(sessionManager)
        cacheRepository = CacheRepository(this, xtreamService)

        // Color.parseColor throws on an unknown or empty string; the catch keeps the default blue.
        try { primaryColor = Color.parseColor(sessionManager.getPrimaryColor()) } catch (e: Exception) {}

        bindViews()
        setupLogo()
        setupNav()
        applyPrimaryColor()
        // selectTab(0) sets currentTab before showHomeContent, so the first paint marks Home as
        // selected.
        selectTab(0)
        showHomeContent()

        // Foco começa na nav com o conteúdo bloqueado; o DOWN na nav libera o conteúdo (ver setupNav).
        if (!isClassicHome()) {
            // Skipped in classic style, where showHomeClassicContent hides the nav and moves focus
            // to its own button.
            blockContentFocus()
            tvTabHome.requestFocus()
        }
    }

    // ── Foco: nav é porteiro, conteúdo só entra com DOWN explícito ────────────
    private fun blockContentFocus() {
        // Leaves the frame open while one of its views holds focus, so the gate only closes once
        // focus has moved back to the nav.
        if (tvContentFrame.hasFocus()) return
        tvContentFrame.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    private fun allowContentFocus() {
        // FOCUS_AFTER_DESCENDANTS lets the frame's children take focus again.
        tvContentFrame.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /** Trava ou libera foco na nav. */
    fun setNavFocusBlocked(blocked: Boolean) {
        // Blocks or unblocks focus for every nav item at once by setting the nav bar's descendant
        // focusability.
        tvNavBar.descendantFocusability = if (blocked)
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        else
            ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    // Permite foco no conteúdo e navega programaticamente para a view de entrada.
    // Define a aba atual como nextFocusUpId para que o usuário possa subir de volta à nav com UP.
    private fun focusContent(): Boolean {
        // Returns true even when the frame is empty, so the DOWN key is consumed and focus stays
        // on the nav.
        val v = tvContentFrame.getChildAt(0) ?: return true
        allowContentFocus()
        // contentEntryId 0 means the tab has no preferred entry view, so the code falls through to
        // a plain downward focus request on the root.
        val entry = if (contentEntryId != 0) v.findViewById<View>(contentEntryId) else null
        // An entry that exists but is hidden, or refuses focus, also falls back to the root
        // request.
        if (entry != null && entry.isShown && entry.requestFocus()) {
            // Links the entry's UP to the active nav item; for example, currentTab 2 sends UP from
            // tvMoviesBtnPlay back to tvTabMovies.
            entry.nextFocusUpId = tabs[currentTab.coerceIn(0, tabs.lastIndex)].id
            return true
        }
        v.requestFocus(View.FOCUS_DOWN)
        return true
    }

    // ── Views ─────────────────────────────────────────────────────────────────

    private fun bindViews() {
        // Every lateinit view field is assigned here, and setupNav, applyPrimaryColor and
        // paintTabs depend on all of them.
        tvNavBar          = findViewById(R.id.tvNavBar)
        tvContentFrame    = findViewById(R.id.tvContentFrame)

        tvTabHome    = findViewById(R.id.tvTabHome)
        tvTabLive    = findViewById(R.id.tvTabLive)
        tvTabMovies  = findViewById(R.id.tvTabMovies)
        tvTabSeries  = findViewById(R.id.tvTabSeries)
        tvTabAccount = findViewById(R.id.tvTabAccount)

        tvLabelHome    = findViewById(R.id.tvLabelHome)
        tvLabelLive    = findViewById(R.id.tvLabelLive)
        tvLabelMovies  = findViewById(R.id.tvLabelMovies)
        tvLabelSeries  = findViewById(R.id.tvLabelSeries)
        tvLabelAccount = findViewById(R.id.tvLabelAccount)

        tvIndicatorHome    = findViewById(R.id.tvIndicatorHome)
        tvIndicatorLive    = findViewById(R.id.tvIndicatorLive)
        tvIndicatorMovies  = findViewById(R.id.tvIndicatorMovies)
        tvIndicatorSeries  = findViewById(R.id.tvIndicatorSeries)
        tvIndicatorAccount = findViewById(R.id.tvIndicatorAccount)

        tvTabSearch        = findViewById(R.id.tvTabSearch)
        tvTabSync          = findViewById(R.id.tvTabSync)
        tvIndicatorSearch  = findViewById(R.id.tvIndicatorSearch)
        tvSearchIcon       = findViewById(R.id.tvSearchIcon)
        tvSyncIcon         = findViewById(R.id.tvSyncIcon)
    }

    // ── Logo ──────────────────────────────────────────────────────────────────

    private fun setupLogo() {
        val logoUrl = sessionManager.getLogoUrl()
        val appName = sessionManager.getAppName()

        // Safe call, so a layout without tvAppName just skips the name.
        findViewById<TextView>(R.id.tvAppName)?.text = appName

        val ivLogo = findViewById<ImageView>(R.id.tvIvLogo)
        // An empty logo URL skips Glide and leaves whatever image the layout already has.
        if (logoUrl.isNotEmpty() && ivLogo != null) {
            Glide.with(this).load(logoUrl)
                .apply(RequestOptions().transform(RoundedCorners(16)))
                .placeholder(R.mipmap.ic_launcher)
                .into(ivLogo)
        }

        // Looks up the avatar view id by name at runtime; if the layout lacks tvProfileAvatar the
        // id is 0, findViewById returns null and the avatar load is skipped.
        val pid = resources.getIdentifier("tvProfileAvatar", "id", packageName)
        val ivProfile = findViewById<ImageView>(pid)
        val avatarUrl = sessionManager.getActiveProfileAvatar()
        // A null avatar URL also skips the load.
        if (ivProfile != null && avatarUrl != null) {
            Glide.with(this)
                .load(avatarUrl)
                .apply(RequestOptions().circleCrop())
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .into(ivProfile)
        }
    }

    // ── Navegação ─────────────────────────────────────────────────────────────

    private fun setupNav() {
        // Each listener ignores a click on the already current tab; leaving for any tab other than
        // live releases the live helper first.
        tvTabHome.setOnClickListener {
            if (currentTab != 0) { liveFragment?.release(); liveFragment = null; selectTab(0); showHomeContent() }
        }
        tvTabLive.setOnClickListener {
            // No release here, because showLiveContent releases any previous live helper itself.
            if (currentTab != 1) { selectTab(1); showLiveContent() }
        }
        tvTabMovies.setOnClickListener {
            if (currentTab != 2) { liveFragment?.release(); liveFragment = null; selectTab(2); showMoviesContent() }
        }
        tvTabSeries.setOnClickListener {
            if (currentTab != 3) { liveFragment?.release(); liveFragment = null; selectTab(3); showSeriesContent() }
        }
        tvTabAccount.setOnClickListener {
            if (currentTab != 4) { liveFragment?.release(); liveFragment = null; selectTab(4); showAccountContent() }
        }
        tvTabSearch.setOnClickListener {
            if (currentTab != 5) { liveFragment?.release(); liveFragment = null; selectTab(5); showSearchContent() }
        }
        // Opens a separate activity and leaves currentTab and the content unchanged.
        tvTabSync?.setOnClickListener {
            startActivity(Intent(this, SyncActivity::class.java))
        }

        // Intercepta DOWN na nav para liberar o foco no conteúdo e
        // navegar para a view de entrada da aba atual.
        val navKeyListener = View.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            // Only the key-down of DPAD_DOWN is handled, and focusContent always returns true, so
            // the framework never runs its own downward focus search from the nav.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> focusContent()
                else -> false
            }
        }

        // Ao focar um item da nav, bloqueia o conteúdo; a pintura das abas é refeita a cada mudança de foco.
        val navFocusListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) blockContentFocus()
            // Runs on focus gain and on focus loss, so the label colors follow focus in both
            // directions.
            paintTabs()
        }

        // listOfNotNull drops the sync tab when the layout lacks it; search and sync get the same
        // gatekeeping as the five main tabs.
        listOfNotNull(
            tvTabHome, tvTabLive, tvTabMovies, tvTabSeries, tvTabAccount, tvTabSearch, tvTabSync
        ).forEach { tab ->
            tab.setOnKeyListener(navKeyListener)
            tab.setOnFocusChangeListener(navFocusListener)
        }
    }

    private fun applyPrimaryColor() {
        // The search indicator is tinted too; the sync tab has no indicator.
        listOf(tvIndicatorHome, tvIndicatorLive, tvIndicatorMovies, tvIndicatorSeries, tvIndicatorAccount, tvIndicatorSearch)
            .forEach { it.setBackgroundColor(primaryColor) }
    }

    // Recalcula cores de label + ícone com base em estado selecionado + foco.
    private fun paintTabs() {
        // Example: currentTab 2 with focus on Live makes the Movies label white, the Live label
        // light grey and the rest idle.
        listOf(tvLabelHome, tvLabelLive, tvLabelMovies, tvLabelSeries, tvLabelAccount).forEachIndexed { i, lbl ->
            val target = when {
                i == currentTab -> colorSelected
                tabs[i].hasFocus()            -> colorFocused
                else                        -> colorIdle
            }
            animateTextColor(lbl, target)
        }
        val searchTarget = when {
            // The selected search icon takes primaryColor rather than white, unlike the text
            // labels.
            currentTab == 5            -> primaryColor
            tvTabSearch.hasFocus() -> colorFocused
            else                   -> colorIdle
        }
        tvSearchIcon.setColorFilter(searchTarget)
        // The sync icon only switches between focused and idle, since sync is never the current
        // tab.
        tvSyncIcon?.setColorFilter(if (tvTabSync?.hasFocus() == true) colorFocused else colorIdle)
        // Rótulo da conta só aparece com a aba selecionada ou focada.
        tvLabelAccount.visibility = if (currentTab == 4 || tvTabAccount.hasFocus()) View.VISIBLE else View.GONE
    }

    private fun animateTextColor(label: TextView, target: Int) {
        // Skips the animation when the label already has the target color, so repeated focus
        // events do not restart it.
        if (label.currentTextColor == target) return
        // ObjectAnimator drives setTextColor through the "textColor" property, and ArgbEvaluator
        // blends each channel over 150 ms.
        ObjectAnimator.ofObject(label, "textColor", ArgbEvaluator(), label.currentTextColor, target)
            .apply { duration = 150; start() }
    }

    /**
     * Updates only the state and the visuals; callers pair it with a show method to change the
     * content.
     */
    private fun selectTab(index: Int) {
        currentTab = index

        listOf(tvIndicatorHome, tvIndicatorLive, tvIndicatorMovies, tvIndicatorSeries, tvIndicatorAccount)
            .forEachIndexed { i, ind ->
                val sel = i == index
                // INVISIBLE keeps the indicator's layout space, so the nav items do not shift
                // between selections.
                ind.visibility = if (sel) View.VISIBLE else View.INVISIBLE
                // The selected indicator grows horizontally from zero width to full width over 250
                // ms.
                if (sel) ObjectAnimator.ofFloat(ind, View.SCALE_X, 0f, 1f).apply { duration = 250; start() }
            }
        tvIndicatorSearch.visibility = if (index == 5) View.VISIBLE else View.INVISIBLE
        if (index == 5) ObjectAnimator.ofFloat(tvIndicatorSearch, View.SCALE_X, 0f, 1f).apply { duration = 250; start() }

        // Painted after currentTab is updated, so the new tab gets colorSelected.
        paintTabs()
    }

    // ── Transição de conteúdo ─────────────────────────────────────────────────

    private fun switchContent(view: View) {
        // Forced visible because the classic home hides the nav; showHomeClassicContent hides it
        // again after this call returns.
        tvNavBar.visibility = View.VISIBLE  // nav sempre visível exceto na classic home
        // Every content swap closes the focus gate again until the next DOWN from the nav.
        blockContentFocus()

        // The frame holds at most one child, because removeAllViews always runs before addView.
        val current: View? = if (tvContentFrame.childCount > 0)
            tvContentFrame.getChildAt(0) else null

        if (current != null) {
            // The old view fades out and slides 40 px left in 180 ms, then the new view enters
            // from 40 px right in 220 ms; the swap happens in the end action, so until then child
            // 0 is still the old view.
            current.animate().alpha(0f).translationX(-40f).setDuration(180).withEndAction {
                tvContentFrame.removeAllViews()
                view.alpha = 0f; view.translationX = 40f
                tvContentFrame.addView(view)
                view.animate().alpha(1f).translationX(0f).setDuration(220).start()
            }.start()
        } else {
            // On the first swap there is no old view, so the new one only fades in.
            view.alpha = 0f
            tvContentFrame.addView(view)
            view.animate().alpha(1f).setDuration(250).start()
        }
    }

    // Define a posição de retomada antes de abrir o conteúdo do histórico.
    internal fun launchResumeContent(item: WatchHistoryItem, allowProgressResume: Boolean) {
        // When allowProgressResume is false, playback starts from 0 instead of the stored
        // progress.
        pendingResumeSeconds = if (allowProgressResume) item.progressSeconds else 0
        // Launched on lifecycleScope, which is cancelled when the activity is destroyed.
        lifecycleScope.launch { this@TvMainActivity.resumeContent(item) }
    }

    // ── Conteúdos ─────────────────────────────────────────────────────────────

    private fun isClassicHome() = sessionManager.getUiStyle() == "classic"

    /**
     * Clears both the in-memory flag and ProfileRuntimeState, so the next onCreate routes to
     * profile selection.
     */
    fun switchProfile() { profileChosen = false; ProfileRuntimeState.clear(this); startActivity(Intent(this, TvProfilesActivity::class.java)); finish() }

    /**
     * Unlike the click listeners, this always reloads, even when index equals currentTab.
     */
    fun goToTab(index: Int) {
        liveFragment?.release(); liveFragment = null
        selectTab(index)
        // Index 0 or any value outside 1..5 shows the home content.
        when (index) {
            1 -> showLiveContent()
            2 -> showMoviesContent();  3 -> showSeriesContent()
            4 -> showAccountContent(); 5 -> showSearchContent()
            else -> showHomeContent()
        }

        // Foco explícito via View.post, depois do layout da aba trocada.
        val target: LinearLayout = when (index) {
            5    -> tvTabSearch
            in 0..4 -> tabs[index]
            else -> tvTabHome
        }
        blockContentFocus()
        // Posting defers the focus request until after the layout pass queued by the content swap.
        target.post { target.requestFocus() }
    }

    private fun showHomeClassicContent() {
        // Cancels any hero job still running, because the classic and regular home share heroJob.
        heroJob?.cancel()
        // No entry id here: the nav is hidden and focus goes straight to the classic Live button.
        contentEntryId = 0
        val view = layoutInflater.inflate(R.layout.fragment_tv_home_classic, tvContentFrame, false)
        switchContent(view)
        // Runs after switchContent, which had forced the nav visible.
        tvNavBar.visibility = View.GONE // nav oculta na home clássica
        heroJob = TvHomeClassicFragment(this, view, sessionManager).load()
        // focusContent não usado na classic — foco vai direto para o botão Live.
        view.post {
            // Opens the gate inside the post, since switchContent closed it and the classic
            // buttons could not take focus otherwise.
            allowContentFocus()
            view.findViewById<View>(R.id.tvClassicBtnLive)?.requestFocus()
        }
    }

    fun showHomeContent() {
        Content353.onBrowse(this)

        if (isClassicHome()) { showHomeClassicContent(); return }

        // A cached home view is reused without a new load; contentEntryId is set again because
        // other tabs overwrite it.
        if (homeView != null) {
            contentEntryId = R.id.tvBtnPlay
            switchContent(homeView!!); return
        }
        heroJob?.cancel()
        contentEntryId = R.id.tvBtnPlay
        val view = layoutInflater.inflate(R.layout.fragment_tv_home, tvContentFrame, false)
        homeView = view
        switchContent(view)
        // The helper gets callbacks for movie detail, series detail, live playback and history
        // resume; load() returns the job kept in heroJob.
        heroJob = TvHomeFragment(
            this, view, sessionManager, repository, cacheRepository, xtreamService,
            { TvMovieDetailActivity.start(this, it) },
            { TvSeriesDetailActivity.start(this, it) },
            { stream ->
                openTvPlayer(stream.streamId.toString(), stream.name, xtreamService.getLiveStreamUrl(stream.streamId), true)
            },
            { resumeContent(it) }
        ).load()
    }

    fun showLiveContent() {
        // Drops any earlier live helper, since the live view is always inflated fresh.
        liveFragment?.release(); liveFragment = null
        contentEntryId = 0
        val view = layoutInflater.inflate(R.layout.fragment_tv_live, tvContentFrame, false)
        switchContent(view)
        liveFragment = TvLiveFragment(
            this, view, sessionManager, cacheRepository, xtreamService
        ) { stream ->
            openTvPlayer(stream.streamId.toString(), stream.name,
                xtreamService.getLiveStreamUrl(stream.streamId), true, stream.categoryId ?: "")
        }
        liveFragment?.load()
    }

    private fun showMoviesClassicContent() {
        // Cancels any earlier movies load, because this field is shared with the regular movies
        // tab.
        moviesJob?.cancel()
        contentEntryId = R.id.tvClassicCatList
        val view = layoutInflater.inflate(R.layout.fragment_tv_movies_classic, tvContentFrame, false)
        switchContent(view)
        moviesJob = TvMoviesClassicFragment(this, view, sessionManager, cacheRepository).load()
    }

    fun showMoviesContent() {
        Content353.onBrowse(this)

        if (isClassicHome()) { showMoviesClassicContent(); return }

        // Reutiliza a view e o TvMoviesFragment já criados, preservando o estado.
        if (moviesView != null) {
            // Reusing the cached view keeps the existing moviesFragment and its state, so nothing
            // is reloaded.
            contentEntryId = R.id.tvMoviesBtnPlay
            switchContent(moviesView!!); return
        }
        moviesJob?.cancel()
        contentEntryId = R.id.tvMoviesBtnPlay
        val view = layoutInflater.inflate(R.layout.fragment_tv_movies, tvContentFrame, false)
        moviesView = view
        switchContent(view)
        // The lambda reads moviesFragment when it is invoked later, after the assignment below has
        // completed, hence the safe call.
        moviesFragment = TvMoviesFragment(
            this, view, sessionManager, cacheRepository, xtreamService,
            { movie -> moviesFragment?.openMovieDetail(movie) }
        )
        moviesJob = moviesFragment?.load()
    }

    private fun showSeriesClassicContent() {
        // The classic series list is the focus entry when DOWN is pressed from the nav.
        contentEntryId = R.id.tvClassicSeriesCatList
        val view = layoutInflater.inflate(R.layout.fragment_tv_series_classic, tvContentFrame, false)
        switchContent(view)
        TvSeriesClassicFragment(this, view, sessionManager, cacheRepository).load()
    }

    fun showSeriesContent() {
        Content353.onBrowse(this)

        if (isClassicHome()) { showSeriesClassicContent(); return }

        // Reutiliza a view e o TvSeriesFragment já criados, preservando o estado.
        if (seriesView != null) {
            // The cached series view is reused together with its existing seriesFragment.
            contentEntryId = R.id.tvSeriesBtnPlay
            switchContent(seriesView!!); return
        }
        contentEntryId = R.id.tvSeriesBtnPlay
        val view = layoutInflater.inflate(R.layout.fragment_tv_series, tvContentFrame, false)
        seriesView = view
        switchContent(view)
        seriesFragment = TvSeriesFragment(
            this, view, sessionManager, cacheRepository, xtreamService,
            { series -> TvSeriesDetailActivity.start(this, series) }
        )
        seriesFragment?.load()
    }

    fun showSearchContent() {
        // The search view is inflated fresh on each visit, and the previous searchFragment is
        // replaced.
        contentEntryId = 0
        val view = layoutInflater.inflate(R.layout.fragment_tv_search, tvContentFrame, false)
        switchContent(view)
        searchFragment = TvSearchFragment(
            this, view, cacheRepository,
            { movie -> openTvPlayer(movie.streamId.toString(), movie.name, xtreamService.getMovieStreamUrl(movie.streamId, movie.containerExtension ?: "mp4"), false) },
            { series -> TvSeriesDetailActivity.start(this, series) },
            { stream -> openTvPlayer(stream.streamId.toString(), stream.name, xtreamService.getLiveStreamUrl(stream.streamId), true) }
        )
        searchFragment?.load()
    }

    fun showAccountContent() {
        contentEntryId = 0
        // A cached account view is swapped in and the method returns without creating a new
        // helper.
        accountView?.let { switchContent(it); return }

        val view = layoutInflater.inflate(R.layout.fragment_tv_account, tvContentFrame, false)
        accountView = view
        switchContent(view)
        TvAccountFragment(this, view, sessionManager, repository, cacheRepository, xtreamService).load()
    }

    /**
     * Packs the stream details into extras; content_type is derived from isLive alone, so it is
     * either "live" or "movie".
     */
    fun openTvPlayer(contentId: String, contentName: String, url: String, isLive: Boolean, categoryId: String = "") {
        val intent = Intent(this, TvPlayerActivity::class.java).apply {
            putExtra("stream_url",    url)
            putExtra("content_id",    contentId)
            putExtra("content_name",  contentName)
            putExtra("is_live",       isLive)
            putExtra("category_id",   categoryId)
            putExtra("content_type",  if (isLive) "live" else "movie")
        }
        // The same request code is matched in onActivityResult to restore the live position.
        startActivityForResult(intent, 4258)
    }

    // ── DPAD ──────────────────────────────────────────────────────────────────

    /** Traz foco de volta para o item da nav da aba ativa e bloqueia o conteúdo. */
    private fun focusNav() {
        // getOrNull returns null when currentTab is 5 (search), so focus falls back to the home
        // tab.
        val tab = tabs.getOrNull(currentTab) ?: tvTabHome
        // requestFocus can fail before the nav has been laid out or made focusable; the post
        // retries once after the next layout pass.
        if (!tab.requestFocus()) {
            tab.post { tab.requestFocus() }
        }
        // Called after focus has moved to the nav, because blockContentFocus does nothing while
        // the frame still holds focus.
        blockContentFocus()
    }

    /**
     * Back runs a chain: on movies, the category panel, then the detail view, then the fragment's
     * own back; on series, the panel and then back; the first handler returning true consumes the
     * key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                if (currentTab == 2) {
                    if (moviesFragment?.handleCategoryPanel() == true) return true
                    if (moviesFragment?.handleMovieDetailBack() == true) return true
                    if (moviesFragment?.handleBack() == true) return true
                }
                if (currentTab == 3) {
                    if (seriesFragment?.handleCategoryPanel() == true) return true
                    if (seriesFragment?.handleBack() == true) return true
                }
                // From any tab but home, back returns to home and, outside classic style, puts
                // focus on the nav.
                if (currentTab != 0) {
                    liveFragment?.release(); liveFragment = null
                    selectTab(0); showHomeContent()
                    if (!isClassicHome()) focusNav()
                    return true
                }
            }

        }
        // On the home tab, back falls through to the superclass handling.
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Use OnBackPressedDispatcher")
    override fun onBackPressed() {
        // Mirrors the back chain in onKeyDown; on the home tab it shows the exit dialog instead.
        if (currentTab == 2) {
            if (moviesFragment?.handleCategoryPanel() == true) return
            if (moviesFragment?.handleMovieDetailBack() == true) return
            if (moviesFragment?.handleBack() == true) return
        }
        if (currentTab == 3) {
            if (seriesFragment?.handleCategoryPanel() == true) return
            if (seriesFragment?.handleBack() == true) return
        }
        if (currentTab != 0) {
            liveFragment?.release(); liveFragment = null
            selectTab(0); showHomeContent()
            if (!isClassicHome()) focusNav()
        } else AppExitDialogs.show(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the load jobs and releases the live helper, which may still hold resources.
        heroJob?.cancel()
        moviesJob?.cancel()
        liveFragment?.release()
    }

    private fun resumeContent(item: WatchHistoryItem) { Navigation355.openHistory(this, item) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both extras are required; the elvis return leaves the method if either one is missing.
        if (requestCode == 4258 && resultCode == Activity.RESULT_OK && data != null) {
            // The safe call does nothing when the user has already left the live tab.
            liveFragment?.restorePlayerState(
                data.getStringExtra("live_return_category_id") ?: return,
                data.getStringExtra("live_return_channel_id")  ?: return
            )
        }
    }

    /**
     * The View parameter matches the signature that android:onClick requires.
     */
    fun onCheckUpdates(view: View) = UpdateChecker.checkForUpdates(this, true)

    override fun onPause() {
        // The pause hooks run before super.onPause, while the resume hooks below run after
        // super.onResume.
        Content353.onPaused(this)
        DailySyncPolicy.onMainPaused(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppUpdateManager354.onResumed(this)
        Content353.onResumed(this)
        DailySyncPolicy.onMainResumed(this)
    }
}
