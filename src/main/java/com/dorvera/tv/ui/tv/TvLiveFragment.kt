/*
 * Presents a three-panel live TV browser: cached categories on the left, the streams of the chosen
 * category (or of a search or the favourites) in the middle, and a LibVLC mini-player with a short
 * programme guide on the right. load() fills the categories, asks LiveStateGuard for a starting
 * category, then wires up search, favourites and the player keys. Every channel list goes through
 * loadChannels or showChannelList, and picking a channel runs updateNowInfo, playInMiniPlayer and
 * loadEpg. The coroutines share currentChannel, selectedCategoryId and pendingRestoreChannelId,
 * and restorePlayerState relies on loadChannels to consume the pending channel id.
 */
package com.dorvera.tv.ui.tv

import android.net.Uri
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.XtreamCategory
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.LiveStateGuard
import com.dorvera.tv.utils.SessionManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Pantalla de TV en vivo:
 *  - Panel izquierdo: categorías
 *  - Panel centro: canales
 *  - Panel derecho: mini-player + EPG
 */
class TvLiveFragment(
    private val activity: AppCompatActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository,
    private val xtreamService: XtreamService,
    private val onChannelClick: (StreamEntity) -> Unit
) {
    // ── Views ─────────────────────────────────────────────────────────────────
    private val rvCategories by lazy { view.findViewById<RecyclerView>(R.id.tvLiveCategories) }
    /**
     * Views are looked up lazily with findViewById on first use, so a missing id yields null and
     * the safe calls below skip that view.
     */
    private val rvChannels   by lazy { view.findViewById<RecyclerView>(R.id.tvLiveChannels) }
    private val rvEpg        by lazy { view.findViewById<RecyclerView>(R.id.tvLiveEpgList) }
    private val progress     by lazy { view.findViewById<ProgressBar>(R.id.tvLiveProgress) }

    private val tvCatTitle   by lazy { view.findViewById<TextView>(R.id.tvLiveCategoryTitle) }
    private val tvChCount    by lazy { view.findViewById<TextView>(R.id.tvLiveChannelCount) }
    private val tvNowName    by lazy { view.findViewById<TextView>(R.id.tvLiveNowName) }
    private val tvNowEpg     by lazy { view.findViewById<TextView>(R.id.tvLiveNowEpgTitle) }
    private val ivNowLogo    by lazy { view.findViewById<ImageView>(R.id.tvLiveNowLogo) }

    // Mini-player
    private val miniPlayer    by lazy { view.findViewById<View>(R.id.tvLiveMiniPlayerContainer) }
    private val playerIdle    by lazy { view.findViewById<View>(R.id.tvLivePlayerIdle) }
    private val focusOverlay  by lazy { view.findViewById<View>(R.id.tvLiveFocusOverlay) }
    private val videoLayout   by lazy { view.findViewById<VLCVideoLayout>(R.id.tvLiveVideoLayout) }

    // Search & Favorites
    private val etSearchCat    by lazy { view.findViewById<EditText>(R.id.tvLiveSearchBox) }
    private val etSearchGlobal by lazy { view.findViewById<EditText>(R.id.tvLiveSearchGlobal) }
    private val btnFavorites   by lazy { view.findViewById<LinearLayout>(R.id.tvLiveBtnFavorites) }
    private val tvFavLabel     by lazy { view.findViewById<TextView>(R.id.tvLiveFavLabel) }

    // ── State ─────────────────────────────────────────────────────────────────
    private val repository by lazy { AppRepository(sessionManager) }

    /**
     * Holds the full category list as read from the cache; the category search box filters a copy,
     * so this list stays unfiltered.
     */
    private var allCategories = listOf<XtreamCategory>()
    /**
     * Stays empty until a category is picked or restored; clearing the global search or leaving
     * favourites reloads channels from this id.
     */
    private var selectedCategoryId = ""
    /**
     * Holds the channel now in the mini-player; a click on the same streamId opens fullscreen
     * instead of replaying, and loadEpg drops guide data that arrives after it changes.
     */
    private var currentChannel: StreamEntity? = null
    /**
     * Holds streamIds as strings (contentId values from the favourites API); it is replaced
     * wholesale on each successful fetch.
     */
    private var favoriteIds = mutableSetOf<String>()
    /**
     * Set while the middle panel shows favourites; a category click clears it.
     */
    private var isShowingFavorites = false

    // ── Adapters ──────────────────────────────────────────────────────────────
    private var catAdapter: TvCategoryAdapter? = null

    // Guarda el canal pending para restaurar al volver desde el player fullscreen.
    private var pendingRestoreChannelId: String? = null

    // Evita liberar el reproductor dos veces.
    @Volatile
    private var isReleasing = false

    // ── LibVLC ────────────────────────────────────────────────────────────────
    private var libVLC: LibVLC? = null
    /**
     * Both are recreated for every channel and set to null whenever torn down, so null means
     * nothing is playing.
     */
    private var mediaPlayer: MediaPlayer? = null

    // ── Carga inicial ─────────────────────────────────────────────────────────
    fun load() {
        // All loading runs on the activity's lifecycleScope, so it is cancelled when the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            progress?.visibility = View.VISIBLE

            val categories = cacheRepository.getLiveCategories()
            // Cached rows are mapped into XtreamCategory so the adapter and the search filter work
            // on one model.
            allCategories = categories.map { XtreamCategory(it.categoryId, it.categoryName, it.parentId) }

            // El click de categoría pasa por LiveStateGuard, que recibe el nombre del método a ejecutar
            catAdapter = TvCategoryAdapter(allCategories, object : (XtreamCategory) -> Unit {
                // Does the real work of a category click: it leaves favourites mode, repaints the
                // button, records the category, sets the title and loads its channels.
                fun invokeDirectStable(cat: XtreamCategory) {
                    isShowingFavorites = false
                    updateFavBtn()
                    selectedCategoryId = cat.categoryId
                    tvCatTitle?.text = cat.categoryName
                    loadChannels(cat.categoryId)
                }

                override fun invoke(category: XtreamCategory) {
                    // The click is not handled inline; LiveStateGuard receives this callback, the
                    // category and the method name "invokeDirectStable".
                    LiveStateGuard.guarded(this, category, "invokeDirectStable")
                }
            })
            rvCategories?.layoutManager = LinearLayoutManager(activity)
            rvCategories?.adapter = catAdapter

            // The spinner is hidden before the first category's channels load; loadChannels shows
            // it again on its own.
            progress?.visibility = View.GONE

            // Posición inicial
            (LiveStateGuard.initialCategory(this@TvLiveFragment, allCategories) as? XtreamCategory)?.let { first ->
                selectedCategoryId = first.categoryId
                // LiveStateGuard chooses the starting category; if it returns null or something
                // that is not an XtreamCategory, nothing is selected and the channel panel stays
                // empty until a click.
                tvCatTitle?.text = first.categoryName
                loadChannels(first.categoryId)
            }

            // These run while the first channel load is still in flight, so the favourites fetch
            // and the first channel list proceed concurrently.
            loadFavorites()
            setupMiniPlayer()
            setupSearchCat()
            setupSearchGlobal()
            setupFavButton()
        }
    }

    // ── Solo canales ──────────────────────────────────────────────────────────
    internal fun loadChannels(categoryId: String) {
        activity.lifecycleScope.launch {
            progress?.visibility = View.VISIBLE
            // The category id itself is the token checked after the cache read.
            val selectionToken = categoryId

            var channels = cacheRepository.getStreamsByCategory(categoryId)
            // If LiveStateGuard reports that this load is no longer the current one, the coroutine
            // ends without updating the count, the list or the spinner.
            if (!LiveStateGuard.isCurrentLiveLoad(this@TvLiveFragment, selectionToken)) return@launch
            // For example, 42 cached streams show as "42 canales".
            tvChCount?.text = "${channels.size} canales"

            // Antes de exponer la lista, reconcilia por streamId y solo
            // reproduce si el guard lo permite.
            val restoreId = pendingRestoreChannelId
            // A pending id comes only from restorePlayerState and is matched against each streamId
            // converted to a string.
            if (restoreId != null) {
                val restored = channels.firstOrNull { it.streamId.toString() == restoreId }
                // Playback resumes only when the channel is in this category and
                // LiveStateGuard.shouldRestore agrees; currentChannel is set first so that
                // showChannelList below highlights it.
                if (restored != null && LiveStateGuard.shouldRestore(this@TvLiveFragment, restored)) {
                    currentChannel = restored
                    pendingRestoreChannelId = null
                    updateNowInfo(restored)
                    playInMiniPlayer(restored)
                } else {
                    // The pending id is cleared on every path, so a restore is tried at most once,
                    // even when the channel is absent.
                    pendingRestoreChannelId = null
                }
            }

            // The list is shown after the restore step, so its highlight and scroll position
            // reflect the restored channel.
            showChannelList(channels)
            progress?.visibility = View.GONE
        }
    }

    internal fun showChannelList(channels: List<StreamEntity>) {
        // Captured before the adapter is built; null means no row is highlighted.
        val selectedId = currentChannel?.streamId

        // El click de canal pasa por LiveStateGuard, que recibe el nombre del método a ejecutar.
        // Un segundo click sobre el canal actual abre la pantalla completa.
        val adapter = TvChannelAdapter(channels, object : (StreamEntity) -> Unit {
            // A first click on a channel plays it in the mini-player; a click on the channel
            // already playing opens fullscreen instead.
            fun invokeDirectStable(ch: StreamEntity) {
                val currentStreamId = currentChannel?.streamId
                if (currentStreamId == ch.streamId) {
                    openFullscreen()
                } else {
                    currentChannel = ch
                    updateNowInfo(ch)
                    playInMiniPlayer(ch)
                }
            }

            override fun invoke(entity: StreamEntity) {
                // As with categories, the click is passed to LiveStateGuard with the method name
                // "invokeDirectStable".
                LiveStateGuard.guarded(this, entity, "invokeDirectStable")
            }
        })
        // For example, if the current channel is the third item, selectedPos is 2 and the list
        // scrolls there; with no current channel, or one that is not in this list, the value is -1
        // and no scroll happens.
        val selectedPos = selectedId?.let { id ->
            adapter.setSelected(id)
            channels.indexOfFirst { it.streamId == id }
        } ?: -1

        // Each call installs a new layout manager and adapter, replacing whatever list was shown.
        rvChannels?.layoutManager = LinearLayoutManager(activity)
        rvChannels?.adapter = adapter

        if (selectedPos >= 0) rvChannels?.scrollToPosition(selectedPos)
    }

    // ── Buscador categorías ───────────────────────────────────────────────────
    private fun setupSearchCat() {
        etSearchCat?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Filters on every keystroke with a case-insensitive substring match, so "dep" keeps a
            // category named "Deportes"; an empty query restores the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                catAdapter?.submitList(
                    if (q.isEmpty()) allCategories else allCategories.filter {
                        it.categoryName.contains(q, ignoreCase = true)
                    }
                )
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // ── Buscador global ───────────────────────────────────────────────────────
    private fun setupSearchGlobal() {
        etSearchGlobal?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Empty text returns to the selected category's channels, a single character does
            // nothing, and two or more characters start a cache search.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                if (q.isEmpty()) {
                    // Falls back to "Categoría" when no category matches the saved id, as before
                    // any category is chosen.
                    tvCatTitle?.text = allCategories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: "Categoría"
                    loadChannels(selectedCategoryId)
                } else if (q.length >= 2) {
                    activity.lifecycleScope.launch {
                        val results = cacheRepository.searchStreams(q)
                        // Drops results for a query the user has since changed, so a slow search
                        // for "ab" cannot overwrite the results for "abc".
                        if (etSearchGlobal?.text?.toString() != q) return@launch
                        tvCatTitle?.text = "Búsqueda: \"$q\""
                        tvChCount?.text = "${results.size} resultados"
                        showChannelList(results)
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // ── Favoritos ─────────────────────────────────────────────────────────────
    private fun loadFavorites() {
        activity.lifecycleScope.launch {
            // On a result other than Success, the previous favoriteIds are kept.
            val result = repository.getFavorites()
            if (result is Result.Success) {
                // Keeps only favourites whose contentType is "live"; a null favourites list yields
                // an empty set.
                favoriteIds = result.data.favorites
                    ?.filter { it.contentType == "live" }
                    ?.map { it.contentId }
                    ?.toMutableSet() ?: mutableSetOf()
            }
        }
    }

    private fun setupFavButton() {
        btnFavorites?.setOnClickListener { toggleFavoriteView() }
        // Scales the button to 102% while it has focus, with a 120 ms animation.
        btnFavorites?.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f).setDuration(120).start()
        }
        // D-pad centre or Enter on key-down toggles the view and consumes the event; key-up and
        // other keys pass through.
        btnFavorites?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                toggleFavoriteView(); true
            } else false
        }
    }

    private fun toggleFavoriteView() {
        // Flips the mode, then either shows favourites or reloads the remembered category.
        isShowingFavorites = !isShowingFavorites
        updateFavBtn()
        if (isShowingFavorites) showFavorites() else loadChannels(selectedCategoryId)
    }

    private fun showFavorites() {
        activity.lifecycleScope.launch {
            // Takes the searchStreams("") result and keeps streams whose id, as a string, is in
            // favoriteIds; while favourites have not been fetched the set is empty, so the list is
            // too.
            val all = cacheRepository.searchStreams("")
            val favChannels = all.filter { it.streamId.toString() in favoriteIds }
            tvCatTitle?.text = "Favoritos"
            tvChCount?.text = "${favChannels.size} canales"
            showChannelList(favChannels)
        }
    }

    internal fun updateFavBtn() {
        // Picks one of two ARGB colours by mode; the Long literals go through toInt() because they
        // exceed Int's positive range.
        tvFavLabel?.setTextColor(if (isShowingFavorites) 0xFFEF4444.toInt() else 0xFF666888.toInt())
    }

    // ── Mini-player (OK → fullscreen) ────
    private fun setupMiniPlayer() {
        // Shows the focus overlay only while the player container has focus.
        miniPlayer?.setOnFocusChangeListener { _, hasFocus ->
            focusOverlay?.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }
        // Centre or Enter on key-down opens fullscreen, the same action as a click.
        miniPlayer?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                openFullscreen(); true
            } else false
        }
        miniPlayer?.setOnClickListener { openFullscreen() }
    }

    /**
     * Libera el mini-player y entrega el canal actual a onChannelClick.
     */
    private fun openFullscreen() {
        // Does nothing when no channel has been chosen; release() runs first, so the mini-player
        // is stopped and freed before onChannelClick runs.
        val ch = currentChannel ?: return
        release()
        onChannelClick(ch)
    }

    /**
     * Sets "En vivo" as a placeholder line and loads the logo through Glide with a placeholder
     * drawable. It then hides the idle view and requests the guide for this stream.
     */
    private fun updateNowInfo(ch: StreamEntity) {
        tvNowName?.text = ch.name
        tvNowEpg?.text  = "En vivo"
        ivNowLogo?.let { Glide.with(activity).load(ch.streamIcon).placeholder(R.drawable.bg_channel_logo).centerInside().into(it) }
        playerIdle?.visibility = View.GONE
        loadEpg(ch.streamId)
    }

    // ── LibVLC ────────────────────────────────────────────────────────────────
    private fun playInMiniPlayer(ch: StreamEntity) {
        // Guarda el canal en el guard antes de iniciar reproducción
        LiveStateGuard.remember(this, ch)
        // Stops and frees any previous player and LibVLC instance first; errors here are logged,
        // and the fields are cleared either way.
        try {
            mediaPlayer?.stop()
            mediaPlayer?.detachViews()
            mediaPlayer?.release()
            libVLC?.release()
        } catch (e: Exception) { android.util.Log.e("TvLive", "Error liberando player anterior: ${e.message}") }
        mediaPlayer = null
        libVLC = null
        try {
            // Network and live caching are both 2000 ms, and the media also gets its own
            // network-caching option.
            val options = arrayListOf("--network-caching=2000", "--live-caching=2000", "--http-reconnect")
            val vlc = LibVLC(activity, options)
            val mp = MediaPlayer(vlc)
            // Video output goes to the mini-player's VLCVideoLayout.
            mp.attachViews(videoLayout, null, false, false)
            val url = xtreamService.getLiveStreamUrl(ch.streamId)
            val media = Media(vlc, Uri.parse(url))
            media.setHWDecoderEnabled(true, false)
            media.addOption(":network-caching=2000")
            mp.media = media
            // The local media handle is released once the media has been assigned to the player.
            media.release()
            mp.play()
            // The fields are assigned only after play() returns; if any step throws, they stay
            // null and nothing is playing.
            libVLC = vlc
            mediaPlayer = mp
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun release() {
        // The isReleasing flag makes a reentrant call return at once.
        if (isReleasing) return   // ya en proceso, ignorar
        isReleasing = true
        // The fields are copied and nulled before teardown, so a later release() or
        // playInMiniPlayer finds nothing to free twice.
        val mp = mediaPlayer
        val vlc = libVLC
        mediaPlayer = null
        libVLC = null
        try {
            mp?.stop()
            mp?.detachViews()
            mp?.release()
            vlc?.release()
        } catch (e: Exception) { android.util.Log.e("TvLive", "Error en release(): ${e.message}") }
        // The flag is cleared after teardown, so the next release() runs normally.
        isReleasing = false
    }

    // ── EPG ───────────────────────────────────────────────────────────────────
    private fun loadEpg(streamId: Int) {
        // No request is made when the guide list view is missing.
        val epgRv = rvEpg ?: return
        activity.lifecycleScope.launch {
            try {
                // A missing server URL, username or password ends the load silently.
                val base = sessionManager.getServerUrl() ?: return@launch
                val user = sessionManager.getUsername() ?: return@launch
                val pass = sessionManager.getStoredPassword() ?: return@launch
                val url = "$base/player_api.php?username=$user&password=$pass&action=get_simple_data_table&stream_id=$streamId"

                // The HTTP call runs on the IO dispatcher; any exception or empty body yields null
                // and ends the load.
                val json = withContext(Dispatchers.IO) {
                    try {
                        val req = okhttp3.Request.Builder().url(url).build()
                        okhttp3.OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .build().newCall(req).execute().body?.string()
                    } catch (e: Exception) { null }
                } ?: return@launch

                // Only the "epg_listings" array is read, and its absence ends the load.
                val listings = org.json.JSONObject(json).optJSONArray("epg_listings") ?: return@launch
                // Server timestamps are in seconds, so now is also in seconds and start is
                // multiplied by 1000 for Date.
                val now = System.currentTimeMillis() / 1000
                val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                val items = mutableListOf<EpgItem>()

                // At most 20 listings become items, so 35 listings yield 20.
                for (i in 0 until minOf(listings.length(), 20)) {
                    val item = listings.getJSONObject(i)
                    val start = item.optLong("start_timestamp", 0L)
                    val end   = item.optLong("stop_timestamp", 0L)
                    // Each item gets its start time as HH:mm, the decoded title, whether now falls
                    // inside start..stop inclusive, and the elapsed percentage: start 1000, stop
                    // 2000 and now 1500 give 50.
                    items.add(EpgItem(
                        fmt.format(Date(start * 1000)),
                        decodeBase64(item.optString("title", "")),
                        start <= now && now <= end,
                        if (start<=now && now<=end) ((now-start).toFloat()/(end-start)*100).toInt() else 0
                    ))
                }

                // Discards guide data for a channel the user has since left.
                if (currentChannel?.streamId != streamId) return@launch
                epgRv.layoutManager = LinearLayoutManager(activity)
                epgRv.adapter = TvEpgAdapter(items)
                // Scrolls to the first current programme, if there is one.
                items.indexOfFirst { it.isCurrent }.takeIf { it >= 0 }?.let { epgRv.scrollToPosition(it) }

            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun decodeBase64(encoded: String): String {
        // Titles arrive Base64-encoded; if decoding throws, the raw string is returned unchanged.
        return try {
            String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (_: Exception) { encoded }
    }

    // ── Restauración de estado ────
    fun restorePlayerState(categoryId: String?, channelId: String?) {
        // Needs both ids; otherwise the current state is left as it is.
        if (categoryId.isNullOrEmpty() || channelId.isNullOrEmpty()) return

        selectedCategoryId = categoryId
        // Consumed by loadChannels, which plays the channel if it finds it in this category.
        pendingRestoreChannelId = channelId
        // Resets isReleasing so that a later release() is not skipped.
        isReleasing = false
        // Clears currentChannel so no stale row is highlighted and a click is not taken as a
        // second click on the old channel.
        currentChannel = null

        // Marca la categoría seleccionada en el adapter para que se vea activa
        catAdapter?.setSelected(categoryId)

        // Actualiza el título de la categoría si ya tenemos la lista
        allCategories.indexOfFirst { it.categoryId == categoryId }.takeIf { it >= 0 }?.let { idx ->
            tvCatTitle?.text = allCategories[idx].categoryName
            // These steps run only once load() has filled the categories; before that, catAdapter
            // is null and allCategories is empty, so only the channel load happens.
            rvCategories?.scrollToPosition(idx)
        }

        // Carga los canales de esa categoría; pendingRestoreChannelId se consume dentro
        loadChannels(categoryId)
    }
}
