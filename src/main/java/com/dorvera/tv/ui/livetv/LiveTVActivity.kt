/*
 * Runs the live TV screen: it loads cached categories and channels into two lists, plays the
 * chosen channel in an embedded LibVLC mini player, and can hand the stream to a fullscreen player
 * activity. Control runs from a category choice through loadChannels, which fills the channel
 * adapter and may start playback through playChannel, to playChannelDirect, which stops the player
 * and starts the new stream. Playback recovery is shared by the VLC event listener, a watchdog
 * coroutine and doReconnect. They coordinate through isReconnecting, isSwitching, retryCount and
 * loadToken. Lifecycle callbacks cancel those jobs, and onDestroy releases the player before
 * LibVLC.
 */
package com.dorvera.tv.ui.livetv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import com.dorvera.tv.data.model.XtreamStream
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.utils.LiveStateGuard
import com.dorvera.tv.utils.MobileBars352
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class LiveTVActivity : AppCompatActivity() {

    internal lateinit var mediaPlayer:         MediaPlayer
    internal lateinit var libVLC:              LibVLC
    private lateinit var miniSurface:          SurfaceView
    private lateinit var repository:           AppRepository
    private lateinit var xtreamService:        XtreamService
    private lateinit var cacheRepository:      CacheRepository
    private lateinit var sessionManager:       SessionManager
    private lateinit var categoryAdapter:      CategoryAdapter
    private lateinit var channelAdapter:       ChannelAdapter
    /**
     * Read once in onCreate from the session's uiStyle. It selects the layout, the screen
     * orientation, the direction of the category list and the style passed to both adapters.
     */
    private var classicMode = false

    private lateinit var rvCategories:         RecyclerView
    private lateinit var rvChannels:           RecyclerView
    private lateinit var etSearch:             EditText
    private lateinit var etSearchCategory:     EditText
    private lateinit var progressCategories:   ProgressBar
    private lateinit var progressChannels:     ProgressBar
    internal lateinit var progressMiniPlayer:  ProgressBar
    internal lateinit var tvReconnecting:      TextView
    private lateinit var layoutEmpty:          LinearLayout
    private lateinit var btnBack:              ImageView
    private lateinit var btnFullscreen:        ImageView
    private lateinit var btnFavorite:          ImageView
    private lateinit var tvNowPlayingName:     TextView
    private lateinit var ivMiniLogo:           ImageView
    private lateinit var btnShowFavorites:     LinearLayout

    private var allChannels:        List<XtreamStream>   = emptyList()
    private var allCategories:      List<XtreamCategory> = emptyList()
    private var currentChannel:     XtreamStream?        = null
    /**
     * Empty until loadCategories picks an initial category. It is passed to PlayerActivity and
     * reloaded when favorites mode is switched off.
     */
    private var selectedCategoryId: String               = ""
    /**
     * Assigned only in playChannelDirect. doReconnect builds its Media from this value, so a
     * reconnect always replays the channel last switched to.
     */
    internal var currentStreamUrl:  String               = ""
    /**
     * True while the search box holds text. onCategorySelectedDirect clears the box when this is
     * set.
     */
    private var isSearchingGlobal                        = false
    private var isShowingFavorites                       = false
    /**
     * Set by onActivityResult and consumed by the next loadChannels. That call either plays the
     * matching channel or drops the id.
     */
    private var pendingRestoreChannelId: String?         = null
    /**
     * Holds streamId strings of live favorites. It is filled by loadFavorites and flipped locally
     * by toggleFavorite.
     */
    private var favoriteIds:        MutableSet<String>   = mutableSetOf()
    /**
     * Set when fullscreen is launched. While it is set, onStop does not stop the player. onResume
     * clears it and replays currentChannel.
     */
    @Volatile private var openingFullscreen              = false

    /**
     * While set, further doReconnect calls return at once and the watchdog resets its counters.
     */
    @Volatile internal var isReconnecting = false
    /**
     * Set for the duration of a channel switch, so the watchdog and doReconnect hold off until the
     * new stream starts.
     */
    @Volatile internal var isSwitching    = false
    /**
     * Incremented by each playChannelDirect call. A switch job only plays if the token it captured
     * still equals this value.
     */
    internal var loadToken = 0
    /**
     * doReconnect gives up when retryCount exceeds this, so ten attempts run and the eleventh call
     * shows the unavailable message.
     */
    private val MAX_RETRIES = 10
    internal var retryCount = 0

    /**
     * Each job is kept so that the next start, a lifecycle callback or a channel switch can cancel
     * the previous one.
     */
    private var watchdogJob:  Job? = null
    internal var reconnectJob: Job? = null
    private var switchJob:    Job? = null

    /**
     * Separate from lifecycleScope, so background stop calls are not cancelled when the activity's
     * scope ends. The SupervisorJob keeps one failing child from cancelling the others. onDestroy
     * cancels and joins its children.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A separate SessionManager is built only to read uiStyle, because the sessionManager
        // field is not assigned until after the layout is set.
        classicMode = com.dorvera.tv.utils.SessionManager(this).uiStyle == "classic"
        if (classicMode) {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            setContentView(R.layout.activity_live_tv_classic)
            val cc = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
            MobileBars352.hideCompat(cc, androidx.core.view.WindowInsetsCompat.Type.systemBars(), this)
            cc.systemBarsBehavior =
                androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else setContentView(R.layout.activity_live_tv)
        androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).apply {
            MobileBars352.hideCompat(this, androidx.core.view.WindowInsetsCompat.Type.systemBars(), this@LiveTVActivity)
            systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // Keeps the display awake while this screen exists. onDestroy clears the flag.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        sessionManager      = SessionManager(this)
        // Needs sessionManager, so it runs after that field is assigned. It also runs after
        // setContentView, because it looks up views in the layout.
        bindMobileTopBar()
        xtreamService       = XtreamService(sessionManager)
        cacheRepository     = CacheRepository(this, xtreamService)
        repository          = AppRepository(sessionManager)

        // The surface callbacks registered in bindViews dereference mediaPlayer, so the player is
        // created before the views are bound.
        setupVLC()
        bindViews()
        setupAdapters()
        setupSearch()
        // Both calls launch independent coroutines. The favorite icon refreshes whenever the
        // favorites result arrives.
        loadFavorites()
        loadCategories()
    }

    private fun setupVLC() {
        // Sets 3000 ms of network and live caching, allows HTTP reconnection, and stops VLC from
        // dropping or skipping late frames.
        val options = arrayListOf(
            "--no-drop-late-frames",
            "--no-skip-frames",
            "--network-caching=3000",
            "--live-caching=3000",
            "--http-reconnect"
        )
        libVLC      = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVLC)
        // Each branch that touches views or shared state launches on lifecycleScope. Stopped only
        // logs, so the stop() calls made during switches and reconnects do not start a reconnect.
        mediaPlayer.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    Log.d(TAG, "VLC Playing — isReconnecting=$isReconnecting")
                    // A started stream hides the spinner and the reconnect text, ends the switch,
                    // resets the retry series and restarts the freeze watchdog.
                    this@LiveTVActivity.lifecycleScope.launch {
                        progressMiniPlayer.visibility = View.GONE
                        tvReconnecting.visibility = View.GONE
                        isSwitching = false
                        retryCount = 0
                        startWatchdog()
                    }
                }
                MediaPlayer.Event.Stopped   -> Log.d(TAG, "VLC Stopped")
                // End of stream and playback errors both enter doReconnect, which ignores the call
                // if a reconnect or switch is already under way.
                MediaPlayer.Event.EndReached -> {
                    Log.d(TAG, "VLC EndReached — reintentando...")
                    this@LiveTVActivity.lifecycleScope.launch { doReconnect() }
                }
                MediaPlayer.Event.EncounteredError -> {
                    Log.d(TAG, "VLC Error — reintentando...")
                    this@LiveTVActivity.lifecycleScope.launch { doReconnect() }
                }
            }
        }
    }

    /**
     * Polls mediaPlayer.time once a second on IO after a 6 s grace period. A repeated position
     * counts as stuck only after six advancing samples have been seen. Five stuck samples in a row
     * make it call doReconnect on Main and end. For example, samples at 7–12 s read 1000…6000
     * (valid=6), then 6000 repeats at 13–17 s, and stuck reaches 5 at 17 s. Samples that are null,
     * zero or negative change no counter.
     */
    internal fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = lifecycleScope.launch(Dispatchers.IO) {
            var lastPos = -1L
            var stuckCount = 0
            var validCount = 0

            // Espera inicial antes de empezar a medir
            delay(6000)
            if (!isActive) return@launch

            while (true) {
                delay(1000)
                // A reconnect or switch in progress restarts the measurement, so the old stream's
                // position is never compared with the new one.
                if (isReconnecting || isSwitching) {
                    stuckCount = 0; lastPos = -1L; validCount = 0
                } else {
                    val pos = try { mediaPlayer.time } catch (e: Exception) {
                        Log.e(TAG, "Error leyendo time: ${e.message}"); null
                    }
                    if (pos != null && pos > 0) {
                        if (pos != lastPos) {
                            validCount++
                            stuckCount = 0
                        } else {
                            // Solo contar congelado si ya vimos movimiento
                            if (validCount >= 6) stuckCount++
                        }
                        Log.d(TAG, "Watchdog pos=$pos valid=$validCount stuck=$stuckCount")

                        // 5 segundos congelado con movimiento previo = reconectar
                        if (stuckCount >= 5) {
                            Log.d(TAG, "FROZEN — starting reconnect")
                            withContext(Dispatchers.Main) { doReconnect() }
                            return@launch
                        }
                        // The position is stored after the stuck check, so the next sample is
                        // compared with this one.
                        lastPos = pos
                    }
                }
                if (!isActive) return@launch
            }
        }
    }

    /**
     * Counts one attempt, cancels the watchdog and any earlier reconnect job, and either gives up
     * or schedules a stop, a 2 s wait and a replay of currentStreamUrl. The guard makes
     * overlapping triggers from events and the watchdog collapse into one attempt.
     */
    internal fun doReconnect() {
        if (isReconnecting || isSwitching) return
        isReconnecting = true
        // In this class the count is reset by a Playing event, by playChannelDirect and by the
        // give-up branch below.
        retryCount++

        // Cancel watchdog and any pending reconnect
        watchdogJob?.cancel()
        reconnectJob?.cancel()

        // Give-up path. The message stays on screen, and isReconnecting and retryCount are reset
        // on Main, so a later event starts a fresh series of ten.
        if (retryCount > MAX_RETRIES) {
            lifecycleScope.launch {
                progressMiniPlayer.visibility = View.GONE
                tvReconnecting.visibility = View.VISIBLE
                tvReconnecting.text = "Canal no disponible"
                isReconnecting = false
                retryCount = 0
            }
            return
        }

        // The label shows the attempt, e.g. "(3/10)". The player is stopped on IO so the main
        // thread is not blocked while VLC stops.
        reconnectJob = lifecycleScope.launch {
            progressMiniPlayer.visibility = View.VISIBLE
            tvReconnecting.visibility = View.VISIBLE
            tvReconnecting.text = "Reconectando... ($retryCount/$MAX_RETRIES)"

            try {
                withContext(Dispatchers.IO) {
                    mediaPlayer.stop()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stop reconnect: ${e.message}")
            }

            delay(2000)

            // A switch that starts during the 2 s wait takes over. playChannelDirect resets
            // isReconnecting itself.
            if (isFinishing || isSwitching) return@launch

            // Cleared before play, so an error from the new media can trigger the next attempt.
            isReconnecting = false

            val media = Media(libVLC, Uri.parse(currentStreamUrl))
            // Hardware decoding is enabled but not forced, so VLC can fall back to software
            // decoding.
            media.setHWDecoderEnabled(true, false)
            mediaPlayer.media = media
            // Drops this local reference once the player has been given the media.
            media.release()
            mediaPlayer.play()
        }
    }

    private fun bindViews() {
        miniSurface            = findViewById(R.id.miniSurface)
        rvCategories           = findViewById(R.id.rvCategories)
        rvChannels             = findViewById(R.id.rvChannels)
        etSearch               = findViewById(R.id.etSearch)
        etSearchCategory       = findViewById(R.id.etSearchCategory)
        progressCategories     = findViewById(R.id.progressCategories)
        progressChannels       = findViewById(R.id.progressChannels)
        progressMiniPlayer     = findViewById(R.id.progressMiniPlayer)
        tvReconnecting         = findViewById(R.id.tvReconnecting)
        layoutEmpty            = findViewById(R.id.layoutEmpty)
        btnBack                = findViewById(R.id.btnBack)
        btnFullscreen          = findViewById(R.id.btnFullscreen)
        btnFavorite            = findViewById(R.id.btnFavorite)
        btnShowFavorites       = findViewById(R.id.btnShowFavorites)
        tvNowPlayingName       = findViewById(R.id.tvNowPlayingName)
        ivMiniLogo             = findViewById(R.id.ivMiniLogo)

        btnBack.setOnClickListener { finish() }

        // Cancels all jobs and clears both flags, so nothing restarts the mini player after
        // leaving. The stop runs in cleanupScope so the click is not blocked. openingFullscreen
        // keeps onStop from stopping again and makes onResume replay. Nothing happens when no
        // channel is selected.
        btnFullscreen.setOnClickListener {
            currentChannel?.let { channel ->
                Log.d(TAG, "Opening fullscreen")
                openingFullscreen = true

                // Cancel all jobs before navigating
                watchdogJob?.cancel()
                reconnectJob?.cancel()
                switchJob?.cancel()
                isReconnecting = false
                isSwitching = false

                // Stop mini player in background without blocking
                cleanupScope.launch {
                    try { mediaPlayer.stop() } catch (e: Exception) {
                        Log.e(TAG, "Error stopping player: ${e.message}")
                    }
                }

                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("stream_url",   currentStreamUrl)
                    putExtra("content_id",   channel.streamId.toString())
                    putExtra("content_name", channel.name)
                    putExtra("content_type", "live")
                    putExtra("content_logo", channel.streamIcon ?: "")
                    putExtra("is_live",      true)
                    putExtra("category_id",  selectedCategoryId)
                }
                // The request code ties the result to onActivityResult, which may bring back a
                // category and channel to restore.
                startActivityForResult(intent, REQ_FULLSCREEN)
            }
        }

        btnFavorite.setOnClickListener {
            currentChannel?.let { toggleFavorite(it) }
        }

        // Switches between the favorites list and the selected category's channels, then restyles
        // the button.
        btnShowFavorites.setOnClickListener {
            isShowingFavorites = !isShowingFavorites
            if (isShowingFavorites) showFavoriteChannels()
            else loadChannels(selectedCategoryId)
            updateFavoritesButtonState()
        }

        // Binds VLC video output to the mini surface at its current size, follows later size
        // changes, and detaches when the surface is destroyed so VLC no longer draws to it.
        miniSurface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {
                mediaPlayer.vlcVout.apply {
                    setVideoSurface(h.surface, h); setWindowSize(miniSurface.width, miniSurface.height); attachViews()
                }
            }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {
                mediaPlayer.vlcVout.setWindowSize(w, hh)
            }
            override fun surfaceDestroyed(h: SurfaceHolder) { mediaPlayer.vlcVout.detachViews() }
        })
    }

    private fun setupAdapters() {
        // Category taps are passed to LiveTvParentalHelper.onCategoryClicked with this activity.
        // Channel taps go through playChannel.
        categoryAdapter = CategoryAdapter(classicMode) { category -> LiveTvParentalHelper.onCategoryClicked(this, category) }
        channelAdapter  = ChannelAdapter(classicMode) { channel  -> playChannel(channel) }
        // Classic mode shows categories as a vertical list. The other layout shows them as a
        // horizontal row.
        rvCategories.layoutManager = if (classicMode) LinearLayoutManager(this) else LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCategories.adapter       = categoryAdapter
        rvChannels.layoutManager   = LinearLayoutManager(this)
        rvChannels.adapter         = channelAdapter
    }

    /**
     * Arguments are positional, so their order must match the XtreamStream constructor.
     */
    private fun StreamEntity.toXtreamStream() = XtreamStream(
        num,
        name,
        streamId,
        streamIcon,
        epgChannelId,
        categoryId,
        tvArchive
    )

    /**
     * Keeps only entries whose contentType is "live" and uses their contentId. A null favorites
     * list gives an empty set, and a failed result leaves the set as it was.
     */
    private fun loadFavorites() {
        lifecycleScope.launch {
            val result = repository.getFavorites()
            if (result is Result.Success) {
                favoriteIds = result.data.favorites
                    ?.filter { it.contentType == "live" }
                    ?.map { it.contentId }
                    ?.toMutableSet() ?: mutableSetOf()
                updateFavoriteButtonIcon()
            }
        }
    }

    /**
     * Waits for the repository toggle, then flips the id in favoriteIds, updates the icon and
     * rebuilds the favorites list when it is showing.
     */
    private fun toggleFavorite(channel: XtreamStream) {
        lifecycleScope.launch {
            repository.toggleFavorite(
                channel.streamId.toString(),
                "live",
                channel.name,
                channel.streamIcon
            )
            if (favoriteIds.contains(channel.streamId.toString()))
                favoriteIds.remove(channel.streamId.toString())
            else
                favoriteIds.add(channel.streamId.toString())
            updateFavoriteButtonIcon()
            if (isShowingFavorites) showFavoriteChannels()
        }
    }

    private fun updateFavoriteButtonIcon() {
        // With no current channel the icon shows as not a favorite.
        val isFav = currentChannel?.let { favoriteIds.contains(it.streamId.toString()) } ?: false
        btnFavorite.setImageResource(
            if (isFav) R.drawable.ic_favorite_filled else R.drawable.ic_favorite
        )
        btnFavorite.setColorFilter(
            if (isFav) 0xFFEF4444.toInt() else 0xFF8C8C8C.toInt()
        )
    }

    private fun updateFavoritesButtonState() {
        // The icon is looked up inside the chip and may be absent, hence the safe calls.
        val ivIcon = btnShowFavorites.findViewById<ImageView>(R.id.ivFavIcon)
        if (isShowingFavorites) {
            ivIcon?.setColorFilter(0xFFEF4444.toInt())
            btnShowFavorites.background = getDrawable(R.drawable.bg_category_chip_selected)
        } else {
            ivIcon?.clearColorFilter()
            btnShowFavorites.background = getDrawable(R.drawable.bg_category_chip)
        }
    }

    private fun showFavoriteChannels() {
        lifecycleScope.launch {
            // Only channels present in this cached search result can appear as favorites. Stored
            // favorites that are missing from it are not shown.
            val cached = cacheRepository.searchStreams("")
            val favChannels = cached
                .filter { favoriteIds.contains(it.streamId.toString()) }
                .map { it.toXtreamStream() }
            channelAdapter.submitList(favChannels)
            layoutEmpty.visibility = if (favChannels.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Public entry that performs a switch. It records the channel with LiveStateGuard.remember,
     * takes a new token, cancels all jobs and sets isSwitching so the watchdog and reconnects
     * wait. It updates the UI at once, then stops and replays on a job. Example: tapping A then B
     * gives tokens 1 and 2, so if A's job gets past its stop, it sees 1 ≠ 2 and does not play.
     */
    fun playChannelDirect(channel: XtreamStream) {
        LiveStateGuard.remember(this, channel)
        loadToken++
        val myToken = loadToken

        // Cancel EVERYTHING first
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        switchJob?.cancel()
        isReconnecting = false
        isSwitching = true
        retryCount = 0

        currentChannel = channel
        // The URL comes from the service by streamId and is what later reconnects replay.
        currentStreamUrl = xtreamService.getLiveStreamUrl(channel.streamId)

        tvNowPlayingName.text = channel.name
        tvReconnecting.visibility = View.GONE
        progressMiniPlayer.visibility = View.VISIBLE

        if (!channel.streamIcon.isNullOrEmpty()) {
            Glide.with(this).load(channel.streamIcon)
                .placeholder(R.drawable.bg_channel_logo)
                .into(ivMiniLogo)
        } else {
            // Clearing cancels any pending load for the previous channel's logo before the
            // placeholder is set.
            Glide.with(this).clear(ivMiniLogo)
            ivMiniLogo.setImageResource(R.drawable.bg_channel_logo)
        }

        channelAdapter.setSelected(channel.streamId)
        updateFavoriteButtonIcon()

        switchJob = lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    mediaPlayer.stop()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping player: ${e.message}")
            }

            // A newer channel request or a cancelled switch supersedes this one
            if (myToken != loadToken || isFinishing || !isActive) return@launch

            val media = Media(libVLC, Uri.parse(currentStreamUrl))
            media.setHWDecoderEnabled(true, false)
            mediaPlayer.media = media
            media.release()
            mediaPlayer.play()
            // Also cleared by the Playing event. On the early return above, the newer switch that
            // took over owns the flag.
            isSwitching = false
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
                val q = s?.toString() ?: ""
                // An emptied search box ends global search and shows the current category's
                // channels again, or the empty view if there are none.
                if (q.isEmpty()) { isSearchingGlobal = false; channelAdapter.submitList(allChannels); layoutEmpty.visibility = if (allChannels.isEmpty()) View.VISIBLE else View.GONE }
                else searchGlobal(q)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        etSearchCategory.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
                // Category filtering is local and does not touch the channel list.
                filterCategories(s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Case-insensitive substring match on the category name, e.g. "news" keeps "World News". An
     * empty query returns the full list.
     */
    private fun filterCategories(query: String) {
        val filtered = if (query.isEmpty()) allCategories
        else allCategories.filter { it.categoryName.contains(query, ignoreCase = true) }
        categoryAdapter.submitList(filtered)
    }

    /**
     * Each keystroke launches its own search. A result is shown only if the box still holds that
     * query, so typing "ab" drops a late result for "a".
     */
    private fun searchGlobal(query: String) {
        isSearchingGlobal = true
        lifecycleScope.launch {
            val results = cacheRepository.searchStreams(query).map { it.toXtreamStream() }
            if (etSearch.text.toString() != query) return@launch
            channelAdapter.submitList(results)
            layoutEmpty.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reads categories only from the cache. An empty cache hides the spinner and shows nothing.
     * The initial category comes from LiveStateGuard.initialCategory. If that is null or not an
     * XtreamCategory, no channels load.
     */
    private fun loadCategories() {
        progressCategories.visibility = View.VISIBLE
        lifecycleScope.launch {
            val cached = cacheRepository.getLiveCategories()
            progressCategories.visibility = View.GONE
            if (cached.isNotEmpty()) {
                allCategories = cached.map { XtreamCategory(it.categoryId, it.categoryName, it.parentId) }
                // Registers the category list with ParentalGuard before it is displayed.
                ParentalGuard.registerCategories(this@LiveTVActivity, allCategories)
                categoryAdapter.submitList(allCategories)
                (LiveStateGuard.initialCategory(this@LiveTVActivity, allCategories) as? XtreamCategory)?.let { first ->
                    selectedCategoryId = first.categoryId
                    categoryAdapter.setSelected(first.categoryId)
                    loadChannels(first.categoryId)
                }
            }
        }
    }

    /**
     * Clears the list and shows the spinner, then fetches the category from cache. Results are
     * dropped unless LiveStateGuard.isCurrentLiveLoad still accepts this category. A pending
     * restore id is either played, when found and LiveStateGuard.shouldRestore agrees, or
     * discarded. Otherwise the first channel starts only when nothing is playing.
     */
    private fun loadChannels(categoryId: String) {
        progressChannels.visibility = View.VISIBLE
        layoutEmpty.visibility      = View.GONE
        channelAdapter.submitList(emptyList())
        lifecycleScope.launch {
            val cached = cacheRepository.getStreamsByCategory(categoryId)
            if (!LiveStateGuard.isCurrentLiveLoad(this@LiveTVActivity, categoryId)) return@launch
            allChannels = cached.map { it.toXtreamStream() }
            progressChannels.visibility = View.GONE
            if (allChannels.isEmpty()) {
                layoutEmpty.visibility = View.VISIBLE
            } else {
                channelAdapter.submitList(allChannels)
                pendingRestoreChannelId?.let { pending ->
                    allChannels.firstOrNull { it.streamId.toString() == pending }?.let { channel ->
                        if (LiveStateGuard.shouldRestore(this@LiveTVActivity, channel)) {
                            pendingRestoreChannelId = null
                            playChannel(channel)
                            // The channel was taken from allChannels, so the index is never -1.
                            val index = allChannels.indexOf(channel)
                            rvChannels.scrollToPosition(index)
                            return@launch
                        }
                    }
                    pendingRestoreChannelId = null
                }
                // After a fullscreen return clears currentChannel, a restore id that is missing
                // from the list falls through to here, and the first channel plays.
                if (currentChannel == null && allChannels.isNotEmpty()) playChannel(allChannels.first())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // System bars are hidden again on every resume, since they can return while the activity
        // is away.
        androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).apply {
            MobileBars352.hideCompat(this, androidx.core.view.WindowInsetsCompat.Type.systemBars(), this@LiveTVActivity)
            systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        Log.d(TAG, "onResume — openingFullscreen=$openingFullscreen")
        // Android delivers onActivityResult before onResume. When that result set up a restore,
        // currentChannel is already null and nothing replays here, so loadChannels starts the
        // restored channel instead.
        if (openingFullscreen) {
            openingFullscreen = false
            currentChannel?.let { playChannel(it) }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop — openingFullscreen=$openingFullscreen isReconnecting=$isReconnecting")
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        switchJob?.cancel()
        isReconnecting = false
        isSwitching = false
        // During a fullscreen launch the player was already stopped by the click handler, so only
        // other exits stop it here, off the main thread.
        if (!openingFullscreen) {
            cleanupScope.launch {
                try { mediaPlayer.stop() } catch (e: Exception) {
                    Log.e(TAG, "Error stopping player: ${e.message}")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        switchJob?.cancel()
        isReconnecting = false
        isSwitching = false
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Pending background stops are cancelled, any already running is awaited, and the player
        // is stopped here. Views are detached first, and the player is released before the LibVLC
        // instance that created it.
        cleanupScope.coroutineContext.cancelChildren()
        runBlocking { cleanupScope.coroutineContext[Job]?.children?.forEach { it.join() } }
        // Each teardown step is wrapped on its own, so a failure in one does not skip the releases
        // after it.
        try { mediaPlayer.vlcVout.detachViews() } catch (_: Exception) {}
        try { mediaPlayer.stop() } catch (_: Exception) {}
        try { mediaPlayer.release() } catch (_: Exception) {}
        try { libVLC.release() } catch (_: Exception) {}
    }

    /**
     * Each top-bar view is optional in the layout. Logo and avatar load only when the session has
     * them, and the avatar is circle-cropped.
     */
    private fun bindMobileTopBar() {
        findViewById<TextView>(R.id.tvAppName)?.text = sessionManager.appName
        findViewById<ImageView>(R.id.ivLogo)?.let { iv ->
            sessionManager.logoUrl?.let { Glide.with(this as Context).load(it).into(iv) }
        }
        findViewById<ImageView>(R.id.ivProfile)?.let { iv ->
            sessionManager.activeProfileAvatar?.let {
                Glide.with(this as Context).load(it).circleCrop().into(iv)
            }
        }
    }

    /**
     * Every play request in this class goes through LiveStateGuard.guarded, given this activity,
     * the channel and the name "playChannelDirect". That covers taps, autoplay, restores and
     * resume.
     */
    private fun playChannel(channel: XtreamStream) = LiveStateGuard.guarded(this, channel, "playChannelDirect")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on RESULT_OK with data where both the category and channel extras are
        // non-empty. Any other return leaves onResume to replay the current channel.
        if (requestCode == REQ_FULLSCREEN && resultCode == android.app.Activity.RESULT_OK && data != null) {
            val categoryId = data.getStringExtra("live_return_category_id")
            val channelId = data.getStringExtra("live_return_channel_id")
            if (!categoryId.isNullOrEmpty() && !channelId.isNullOrEmpty()) {
                selectedCategoryId = categoryId
                pendingRestoreChannelId = channelId
                // Clearing the current channel makes onResume skip its replay and lets
                // loadChannels play the restored or first channel.
                currentChannel = null
                // Checks that the adapter is initialized before using it.
                if (::categoryAdapter.isInitialized) {
                    categoryAdapter.setSelected(categoryId)
                    // Scrolls only when the category exists in the loaded list, since indexOfFirst
                    // gives -1 otherwise.
                    allCategories.indexOfFirst { it.categoryId == categoryId }.takeIf { it >= 0 }?.let { rvCategories.scrollToPosition(it) }
                }
                loadChannels(categoryId)
            }
        }
    }

    /**
     * Each section handler returns to MainActivity with CLEAR_TOP and SINGLE_TOP and an extra
     * naming the section, then finishes this screen. The Live handler does nothing.
     */
    fun onBottomAccount(view: View) = onTopAccount(view)
    fun onBottomHome(view: View) { startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP); putExtra("open_home", true) }); finish() }
    fun onBottomLive(view: View) = Unit
    fun onBottomMovies(view: View) { startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP); putExtra("open_movies", true) }); finish() }
    fun onBottomSeries(view: View) { startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP); putExtra("open_series", true) }); finish() }
    fun onCategorySelectedDirect(category: XtreamCategory?) {
        category ?: return
        // setText("") fires the search watcher, which briefly shows the previous allChannels
        // before loadChannels clears the list.
        if (isSearchingGlobal) { etSearch.setText(""); isSearchingGlobal = false }
        if (isShowingFavorites) { isShowingFavorites = false; updateFavoritesButtonState() }
        selectedCategoryId = category.categoryId
        categoryAdapter.setSelected(category.categoryId)
        loadChannels(category.categoryId)
    }
    fun onTopAccount(view: View) { startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP); putExtra("open_account", true) }); finish() }
    /**
     * Asks for confirmation first. The refresh runs in lifecycleScope with a toast before and
     * after cacheRepository.forceRefresh.
     */
    fun onTopRefresh(view: View) {
        AlertDialog.Builder(this, R.style.DarkDialogTheme)
            .setTitle("Actualizar lista").setMessage("Se descargará el catálogo completo nuevamente. Esto puede tardar varios minutos.")
            .setPositiveButton("Actualizar") { _, _ -> lifecycleScope.launch { android.widget.Toast.makeText(this@LiveTVActivity, "Actualizando…", android.widget.Toast.LENGTH_SHORT).show(); cacheRepository.forceRefresh(); android.widget.Toast.makeText(this@LiveTVActivity, "Lista actualizada ✓", android.widget.Toast.LENGTH_SHORT).show() } }
            .setNegativeButton("Cancelar", null).show()
    }

    companion object {
        /**
         * Pairs startActivityForResult with the check in onActivityResult.
         */
        private const val REQ_FULLSCREEN = 4257
        private const val TAG = "LIVETV"
    }
}
