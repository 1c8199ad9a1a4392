/*
 * Plays a single stream full-screen through LibVLC and handles both live channels and on-demand
 * video. onCreate reads the launch extras and passes the ParentalGuard check, then
 * startPlaybackDirect binds the views, starts the background loads for channels, categories,
 * favorites and EPG, creates the player and starts the stream. After that, player events drive the
 * UI: Playing starts the watchdog and the progress saver, while errors, stalls and live
 * end-of-stream go to doReconnect, which retries with the current streamUrl. The shared state
 * (streamUrl, contentId, loadToken and the isSwitching and isReconnecting flags) must be updated
 * before any reload. onStop records the position and saves history, and onStart restarts the
 * stream.
 */
package com.dorvera.tv.ui.tv

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.XtreamCategory
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.LiveStateGuard
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.PlayerSeriesBrowserHelper
import com.dorvera.tv.utils.SessionManager
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Several members are internal rather than private, so other code in the module can read and
 * change them; onCreate and switchToChannel hand this activity to helper objects.
 */
class TvPlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TVPLAYER"

        /**
         * onCreate reads these keys, so the extra types must match its getters: strings, a Boolean
         * for EXTRA_IS_LIVE and an Int for EXTRA_RESUME_SECONDS.
         */
        const val EXTRA_STREAM_URL   = "stream_url"
        const val EXTRA_CONTENT_NAME = "content_name"
        const val EXTRA_IS_LIVE      = "is_live"
        const val EXTRA_RESUME_SECONDS = "resume_seconds"
        const val EXTRA_CONTENT_ID   = "content_id"
        const val EXTRA_CATEGORY_ID  = "category_id"
        const val EXTRA_CONTENT_LOGO = "content_logo"
        const val EXTRA_CONTENT_TYPE = "content_type"

        /**
         * Builds an explicit Intent for this activity and starts it from the given context;
         * contentType defaults to "movie", the same fallback onCreate uses.
         */
        fun start(
            context: Context,
            contentId: String,
            name: String,
            url: String,
            isLive: Boolean,
            resumeSeconds: Long = 0,
            contentLogo: String = "",
            contentType: String = "movie",
        ) {
            context.startActivity(Intent(context, TvPlayerActivity::class.java).apply {
                putExtra(EXTRA_CONTENT_ID, contentId)
                putExtra(EXTRA_CONTENT_NAME, name)
                putExtra(EXTRA_STREAM_URL, url)
                putExtra(EXTRA_IS_LIVE, isLive)
                // Stored as Int because onCreate reads it with getIntExtra, which returns its
                // default for an extra of another type, so a Long here would silently resume from
                // 0.
                putExtra(EXTRA_RESUME_SECONDS, resumeSeconds.toInt())
                putExtra(EXTRA_CONTENT_LOGO, contentLogo)
                putExtra(EXTRA_CONTENT_TYPE, contentType)
            })
        }
    }

    // ── VLC ──────────────────────────────────────────────────────────────────
    internal lateinit var libVLC: LibVLC
    /**
     * Created only in setupVLC. onCreate can return before that, when ParentalGuard enforces,
     * which is why lifecycle methods check isInitialized before using it.
     */
    internal lateinit var mediaPlayer: MediaPlayer
    private lateinit var surfaceView: SurfaceView

    // ── Views principales ────────────────────────────────────────────────────
    private lateinit var controlsLayout: View
    private lateinit var tvTitle: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvLiveLabel: TextView
    private lateinit var seekBar: SeekBar
    internal lateinit var btnPlayPause: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var btnPrevChannel: ImageButton
    private lateinit var btnNextChannel: ImageButton
    private lateinit var btnAudio: ImageButton
    private lateinit var btnAspect: ImageButton
    private lateinit var btnEpg: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnChannelList: ImageButton
    private lateinit var btnSubtitles: ImageButton
    internal lateinit var progressBuffer: ProgressBar
    internal lateinit var tvReconnecting: TextView
    internal lateinit var progressLive: ProgressBar
    private lateinit var panelChannels: View
    private lateinit var rvSideChannels: RecyclerView
    /**
     * Looked up by tag rather than by id, so it may be null; setupSideCategoryList returns early
     * and toggleChannelPanel falls back to rvSideChannels in that case.
     */
    private var rvSideCategories: RecyclerView? = null
    private var categoryAdapter: TvCategoryAdapter? = null
    /**
     * Ids of live favorites as strings, compared against contentId by updateFavoriteIcon.
     */
    private var favoriteIds: MutableSet<String> = mutableSetOf()
    private var channelList: List<StreamEntity> = emptyList()
    /**
     * Index of the playing channel inside channelList, or -1 when the current content is not in
     * the loaded list.
     */
    private var currentChannelIndex: Int = -1
    private lateinit var panelEpg: View
    private lateinit var panelAudio: View
    private lateinit var rvPanelEpg: RecyclerView
    private lateinit var rvAudio: RecyclerView

    // ── Paneles y aspecto ────────────────────────────────────────────────────
    private var panelVisible: Boolean = false
    private var epgVisible: Boolean = false
    private var audioVisible: Boolean = false
    /**
     * Index into aspectRatios; starts at 0, the empty entry, so the first press of the aspect
     * button moves to the second entry.
     */
    private var aspectIndex: Int = 0
    /**
     * Key code whose press revealed the hidden controls; dispatchKeyEvent swallows that key's
     * release and resets this to 0, meaning none.
     */
    private var controlsWakeKey: Int = 0
    /**
     * The empty entry means the player's default ratio: cycleAspectRatio passes null for it and
     * shows "Auto". The other strings go to setAspectRatio unchanged.
     */
    private val aspectRatios = listOf("", "4:3", "16:9", "fillh", "fillv", "fill")

    // ── Navegación VOD episodios ─────────────────────────────────────────────
    private lateinit var btnPrevEpisode: ImageButton
    private lateinit var btnNextEpisode: ImageButton
    private var btnPrevEpisodeContainer: View? = null
    private var btnNextEpisodeContainer: View? = null
    /**
     * Parallel to episodeExts and episodeNames, all indexed by episodeCurrent; navigateEpisode
     * falls back when the other two arrays are shorter.
     */
    internal var episodeIds: IntArray = intArrayOf()
    private var episodeExts: Array<String> = arrayOf()
    private var episodeNames: Array<String> = arrayOf()
    /**
     * Position in episodeIds of the playing episode; -1 when no episode list was given.
     */
    internal var episodeCurrent: Int = -1
    private var seriesCover: String = ""
    /**
     * Container extension sent to history with every save, set from the URL in onCreate and from
     * episodeExts on each episode change.
     */
    private var episodeExt: String = "mp4"

    // ── Overlay de error ─────────────────────────────────────────────────────
    private lateinit var errorLayout: View
    private lateinit var tvErrorMsg: TextView
    private lateinit var btnRetry: View

    // ── Estado ───────────────────────────────────────────────────────────────
    private var streamUrl      = ""
    private var contentName    = ""
    private var contentId      = ""
    private var contentLogo    = ""      // logo/cartel del contenido
    internal var isLive        = false
    private var categoryId     = ""
    internal var contentType   = "movie"
    /**
     * Second to seek to after loading. doReconnect raises it, suspendPlaybackStable sets it,
     * navigateEpisode zeroes it, and attemptPendingResume consumes it.
     */
    internal var resumeSeconds = 0
    /**
     * Becomes true once attemptPendingResume has a seek accepted; reset whenever a reload needs
     * the resume seek applied again.
     */
    internal var seekDone      = false
    /**
     * Capped at 12 by attemptPendingResume so a stream that never accepts the seek stops being
     * retried on each time tick.
     */
    private var resumeSeekAttempts = 0
    /**
     * Incremented by every playStream call; a pending load coroutine compares it with its own copy
     * and gives up if a newer load has started.
     */
    internal var loadToken     = 0
    /**
     * Once true, player events are ignored and doReconnect does nothing; onStart clears it and
     * reloads the stream.
     */
    private var playbackStopped = false

    // Jobs
    private var watchdogJob: Job?  = null
    internal var reconnectJob: Job? = null
    private var progressJob: Job?  = null
    private var switchJob: Job?    = null
    private var hideJob: Job?      = null

    /**
     * Volatile because the watchdog reads these flags on an IO thread while the main thread writes
     * them.
     */
    @Volatile internal var isReconnecting = false
    @Volatile internal var isSwitching    = false

    // Último progreso conocido
    private var lastSavedProgress = 0L
    private var lastSavedDuration = 0L

    // Overlay visible
    private var controlsVisible = true

    // Servicios
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var sessionManager: SessionManager
    private lateinit var xtreamService: XtreamService
    internal lateinit var cacheRepository: CacheRepository
    private lateinit var repository: AppRepository

    /**
     * Top-row buttons in on-demand mode; bindViews makes D-pad down on any of them jump to the
     * seek bar.
     */
    private fun getVodTopButtons(): List<ImageButton> = listOf(btnBack, btnSubtitles, btnAudio, btnAspect)

    // =========================================================================
    // onCreate
    // =========================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_player)

        // Hides the status and navigation bars; the sticky immersive flag lets them reappear
        // briefly on a swipe and hide again by themselves.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        // Keeps the display awake during playback; onDestroy clears the flag.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Order matters because each service is built from the ones before it: XtreamService needs
        // the session and CacheRepository needs XtreamService.
        sessionManager   = SessionManager(this)
        xtreamService    = XtreamService(sessionManager)
        cacheRepository  = CacheRepository(this, xtreamService)
        repository       = AppRepository(sessionManager)

        streamUrl   = intent.getStringExtra(EXTRA_STREAM_URL)   ?: ""
        contentId   = intent.getStringExtra(EXTRA_CONTENT_ID)   ?: ""
        contentName = intent.getStringExtra(EXTRA_CONTENT_NAME) ?: ""
        isLive      = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        resumeSeconds = intent.getIntExtra(EXTRA_RESUME_SECONDS, 0)
        categoryId  = intent.getStringExtra(EXTRA_CATEGORY_ID)  ?: ""
        contentLogo = intent.getStringExtra(EXTRA_CONTENT_LOGO) ?: ""
        contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE) ?: "movie"

        // Datos de navegación de episodios (VOD serie)
        episodeIds     = intent.getIntArrayExtra("episode_ids")     ?: intArrayOf()
        episodeExts = intent.getStringArrayExtra("episode_exts") ?: arrayOf()
        episodeNames = intent.getStringArrayExtra("episode_names") ?: arrayOf()
        episodeCurrent = intent.getIntExtra("episode_current", -1)
        seriesCover    = intent.getStringExtra("series_cover")   ?: ""
        // Takes the text after the last dot and before any query, so a path ending in
        // "123.MKV?t=1" gives "mkv". A URL whose last dot is in the host keeps slashes and fails
        // the 2 to 4 letters test, which falls back to "mp4".
        episodeExt  = streamUrl.substringAfterLast('.').substringBefore('?').lowercase(Locale.ROOT)
            .takeIf { it.length in 2..4 && it.all { c -> c.isLetter() } } ?: "mp4"

        contentLogo = intent.getStringExtra(EXTRA_CONTENT_LOGO) ?: ""

        // When enforceIfNeeded returns true, onCreate stops here: no views are bound and no player
        // is created, so the lateinit checks elsewhere matter.
        if (ParentalGuard.enforceIfNeeded(this, contentName, categoryId)) return
        startPlaybackDirect()
        // Runs after startPlaybackDirect, so it sees bound views and a created player.
        PlayerSeriesBrowserHelper.setup(this)
    }

    /**
     * Must run before anything that touches the lateinit views. Besides finding the views, it sets
     * which controls exist for live or on-demand playback and wires their listeners.
     */
    private fun bindViews() {
        surfaceView = findViewById(R.id.tvPlayerSurface)
        controlsLayout = findViewById(R.id.tvPlayerControls)
        tvTitle = findViewById(R.id.tvPlayerTitle)
        tvTime = findViewById(R.id.tvPlayerTime)
        tvLiveLabel = findViewById(R.id.tvPlayerLiveLabel)
        seekBar = findViewById(R.id.tvPlayerSeekBar)
        btnPlayPause = findViewById(R.id.tvPlayerBtnPlayPause)
        btnBack = findViewById(R.id.tvPlayerBtnBack)
        btnPrevChannel = findViewById(R.id.tvPlayerBtnPrev)
        btnNextChannel = findViewById(R.id.tvPlayerBtnNext)
        btnAudio = findViewById(R.id.tvPlayerBtnAudio)
        btnAspect = findViewById(R.id.tvPlayerBtnAspect)
        btnEpg = findViewById(R.id.tvPlayerBtnEpg)
        btnFavorite = findViewById(R.id.tvPlayerBtnFavorite)
        btnChannelList = findViewById(R.id.tvPlayerBtnChannelList)
        progressBuffer = findViewById(R.id.tvPlayerProgressBuffer)
        tvReconnecting = findViewById(R.id.tvPlayerReconnecting)
        progressLive = findViewById(R.id.tvPlayerProgressLive)
        panelChannels = findViewById(R.id.tvPlayerPanelChannels)
        rvSideChannels = findViewById(R.id.tvPlayerRvChannels)
        // The category list is located by tag in the whole window and may be absent from the
        // layout.
        rvSideCategories = window.decorView.findViewWithTag("live_category_list")
        panelEpg = findViewById(R.id.tvPlayerPanelEpg)
        panelAudio = findViewById(R.id.tvPlayerPanelAudio)
        rvAudio = findViewById(R.id.tvPlayerRvAudio)
        btnSubtitles = findViewById(R.id.tvPlayerBtnSubtitles)
        btnPrevEpisode = findViewById(R.id.tvPlayerBtnPrevEpisode)
        btnNextEpisode = findViewById(R.id.tvPlayerBtnNextEpisode)
        btnPrevEpisodeContainer = findViewById(R.id.tvPlayerBtnPrevEpisodeContainer)
        btnNextEpisodeContainer = findViewById(R.id.tvPlayerBtnNextEpisodeContainer)
        errorLayout = findViewById(R.id.tvPlayerErrorLayout)
        tvErrorMsg = findViewById(R.id.tvPlayerErrorMsg)
        btnRetry = findViewById(R.id.tvPlayerBtnRetry)
        rvPanelEpg = findViewById(R.id.tvPlayerRvEpg)

        tvTitle.text = contentName

        if (isLive) {
            seekBar.visibility = View.GONE
            tvLiveLabel.visibility = View.VISIBLE
            tvTime.visibility = View.GONE
            btnPrevChannel.visibility = View.VISIBLE
            btnNextChannel.visibility = View.VISIBLE
            btnAudio.visibility = View.VISIBLE
            btnSubtitles.visibility = View.VISIBLE
            btnFavorite.visibility = View.VISIBLE
            btnChannelList.visibility = View.VISIBLE
            btnEpg.visibility = View.VISIBLE
        } else {
            btnFavorite.visibility = View.GONE
            btnChannelList.visibility = View.GONE
            btnEpg.visibility = View.GONE
            btnAudio.visibility = View.VISIBLE
            btnSubtitles.visibility = View.VISIBLE
            btnAspect.visibility = View.VISIBLE
            configurePrevNextButtons()
        }

        btnBack.setOnClickListener { finish() }
        btnPlayPause.setOnClickListener { togglePlayPause() }
        // The same buttons change channel when live and queue a 30 second jump when not.
        btnPrevChannel.setOnClickListener { if (isLive) navigateChannel(-1) else accumulateSeek(-30_000L) }
        btnNextChannel.setOnClickListener { if (isLive) navigateChannel(1) else accumulateSeek(30_000L) }
        btnAudio.setOnClickListener { showAudioPanel() }
        btnAspect.setOnClickListener { cycleAspectRatio() }
        btnSubtitles.setOnClickListener { cycleSubtitleTrack() }
        btnEpg.setOnClickListener { toggleEpgPanel() }
        btnFavorite.setOnClickListener { toggleFavorite() }
        btnChannelList.setOnClickListener { toggleChannelPanel() }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is a percentage, so with a length of 3,600,000 ms a drag to 25 seeks to
                // 900,000 ms. The fromUser check keeps progress set by updateProgress from
                // seeking.
                if (fromUser) mediaPlayer.setTime(mediaPlayer.length * progress / 100)
            }
            // The auto-hide timer is stopped while dragging and restarted on release, so the
            // controls do not fade out during a drag.
            override fun onStartTrackingTouch(sb: SeekBar) { hideJob?.cancel() }
            override fun onStopTrackingTouch(sb: SeekBar) { scheduleHideControls() }
        })

        // Links D-pad focus between the top buttons and the seek bar in on-demand mode, where the
        // default search might not reach them.
        if (!isLive) {
            for (btn in getVodTopButtons()) {
                btn.setOnKeyListener { _, keyCode, event ->
                    if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        seekBar.requestFocus()
                        true
                    } else false
                }
            }

            seekBar.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    btnBack.requestFocus()
                    true
                } else false
            }
        }
    }

    // =========================================================================
    // VLC
    // =========================================================================
    private fun setupVLC() {
        // Caching values are in milliseconds and longer for network sources than for live ones.
        // Late frames are neither dropped nor skipped.
        val options = arrayListOf(
            "--no-drop-late-frames",
            "--no-skip-frames",
            "--network-caching=4000",
            "--live-caching=2000",
            "--http-reconnect"
        )
        libVLC      = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVLC)

        // Video output is attached only once the surface exists and detached when it goes away;
        // the player may be busy or released during these callbacks, so their RuntimeExceptions
        // are ignored.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    val vout = mediaPlayer.vlcVout
                    vout.setVideoSurface(holder.surface, holder)
                    vout.setWindowSize(surfaceView.width, surfaceView.height)
                    vout.attachViews()
                } catch (_: RuntimeException) {}
            }
            override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) {
                try { mediaPlayer.vlcVout.setWindowSize(w, h) } catch (_: RuntimeException) {}
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try { mediaPlayer.vlcVout.detachViews() } catch (_: RuntimeException) {}
            }
        })

        // UI changes are wrapped in lifecycleScope.launch, which runs them on the main thread and
        // drops them once the activity is destroyed.
        mediaPlayer.setEventListener { event ->
            if (playbackStopped) return@setEventListener
            when (event.type) {
                MediaPlayer.Event.Buffering -> lifecycleScope.launch {
                    // Buffering reports a percentage; the spinner shows until it reaches 100.
                    progressBuffer.visibility = if (event.buffering < 100f) View.VISIBLE else View.GONE
                }
                // Playing is the success signal for both playStream and doReconnect. Clearing
                // isReconnecting here is what ends doReconnect's polling loop.
                MediaPlayer.Event.Playing -> lifecycleScope.launch {
                    isSwitching = false
                    isReconnecting = false
                    progressBuffer.visibility = View.GONE
                    progressLive.visibility = View.GONE
                    tvReconnecting.visibility = View.GONE
                    startWatchdog()
                    if (!isLive) startProgressJob()
                }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> lifecycleScope.launch {
                    progressBuffer.visibility = View.GONE
                }
                // A live stream that ends is treated as a drop. A series moves on only if the
                // current episode is not the last: with 5 episodes, indices 0 to 3 advance and 4
                // stops.
                MediaPlayer.Event.EndReached -> lifecycleScope.launch {
                    if (isLive) {
                        doReconnect()
                    } else if (contentType == "series" && episodeCurrent in 0 until episodeIds.size - 1) {
                        navigateEpisode(1)
                    }
                }
                MediaPlayer.Event.EncounteredError -> lifecycleScope.launch {
                    // Cleared before doReconnect, which returns early while a switch is marked in
                    // progress.
                    isSwitching = false
                    progressBuffer.visibility = View.GONE
                    doReconnect()
                }
                // Runs on every time tick without a coroutine, so the resume seek is retried until
                // it is accepted and the bar stays current.
                MediaPlayer.Event.TimeChanged -> {
                    if (!isLive) {
                        attemptPendingResume()
                        updateProgress()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Only the newest call gets to load. Each call bumps loadToken, cancels the previous switchJob
     * and launches a new one. isSwitching stays true until a Playing or error event, and meanwhile
     * both the watchdog and doReconnect stand aside.
     */
    private fun playStream(url: String = streamUrl) {
        if (url.isEmpty()) return
        loadToken++
        val myToken = loadToken
        isSwitching = true
        progressBuffer.visibility = View.VISIBLE
        switchJob?.cancel()
        switchJob = lifecycleScope.launch {
            // Una carga más reciente invalida esta
            if (myToken != loadToken) return@launch
            try {
                val media = Media(libVLC, Uri.parse(url)).apply {
                    // Asks for hardware decoding and leaves the second flag, force, off.
                    setHWDecoderEnabled(true, false)
                }
                mediaPlayer.setMedia(media)
                // The media has been handed to the player, so this method's own reference is
                // released at once.
                media.release()
                mediaPlayer.play()
            } catch (e: Exception) {
                isSwitching = false
                progressBuffer.visibility = View.GONE
                showError(e.message ?: "Error de reproducción")
            }
        }
    }

    // =========================================================================
    // Lista de canales
    // =========================================================================
    private fun loadChannelList() {
        lifecycleScope.launch {
            if (categoryId.isNotEmpty()) {
                channelList = cacheRepository.getStreamsByCategory(categoryId)
                currentChannelIndex = channelList.indexOfFirst { it.streamId.toString() == contentId }
                setupSideChannelList()
            }
        }
    }

    /**
     * Builds a fresh adapter on each call, so the highlight follows currentChannelIndex. Choosing
     * a channel switches to it and calls toggleChannelPanel, which closes the panel because it is
     * open while the list is in use.
     */
    private fun setupSideChannelList() {
        val adapter = TvChannelAdapter(channelList) { channel ->
            switchToChannel(channel)
            toggleChannelPanel()
        }

        if (currentChannelIndex in channelList.indices) {
            adapter.setSelected(channelList[currentChannelIndex].streamId)
        }
        rvSideChannels.layoutManager = LinearLayoutManager(this)
        rvSideChannels.adapter = adapter
        if (currentChannelIndex >= 0) rvSideChannels.scrollToPosition(currentChannelIndex)
        if (panelVisible) rvSideChannels.requestFocus()
    }

    /**
     * Wraps around both ends. With 10 channels, index 9 plus 1 gives 0, and index 0 minus 1 gives
     * (0 - 1 + 10) % 10 = 9. From -1 the results are 0 or 8.
     */
    private fun navigateChannel(delta: Int) {
        if (channelList.isEmpty()) return
        currentChannelIndex = (currentChannelIndex + delta + channelList.size) % channelList.size
        switchToChannel(channelList[currentChannelIndex])
    }

    /**
     * Updates index, id, name and URL before playStream, because playStream's default and doReconnect
     * both read streamUrl. Pending reconnect and watchdog are cancelled so they cannot reload the
     * previous channel.
     */
    private fun switchToChannelDirectStable(ch: StreamEntity) {
        LiveStateGuard.remember(this, ch)
        // Looked up again rather than trusted from the caller, so a channel outside channelList
        // leaves the index at -1.
        currentChannelIndex = channelList.indexOfFirst { it.streamId == ch.streamId }
        contentId = ch.streamId.toString()
        contentName = ch.name
        streamUrl = xtreamService.getLiveStreamUrl(ch.streamId)

        tvTitle.text = ch.name

        watchdogJob?.cancel()
        reconnectJob?.cancel()
        isReconnecting = false
        errorLayout.visibility = View.GONE

        playStream(streamUrl)
        updateFavoriteIcon()
        // EPG is requested for the new stream id; loadEpg discards the answer if contentId has
        // changed again by the time it arrives.
        if (isLive) loadEpg(ch.streamId.toString())
    }

    /**
     * Lists the player's audio tracks in a side panel with the current one marked. A null track
     * list does nothing, while an empty one shows a toast.
     */
    private fun showAudioPanel() {
        val tracks = mediaPlayer.audioTracks ?: return
        if (tracks.isEmpty()) { Toast.makeText(this, "Sin pistas de audio", Toast.LENGTH_SHORT).show(); return }
        val currentId = mediaPlayer.audioTrack

        val items = tracks.map { AudioTrackItem(id = it.id, name = it.name) }

        // The first callback switches the track and closes the panel; the second only closes it.
        val adapter = TvAudioTrackAdapter(
            items,
            currentId,
            { item ->
                mediaPlayer.setAudioTrack(item.id)
                Toast.makeText(this, "Audio: ${item.name}", Toast.LENGTH_SHORT).show()
                closeAudioPanel()
            },
            { closeAudioPanel() },
        )

        rvAudio.layoutManager = LinearLayoutManager(this)
        rvAudio.adapter = adapter
        panelAudio.visibility = View.VISIBLE
        audioVisible = true

        // Posted so scrolling and focus happen after the RecyclerView has laid out its new
        // adapter; an unmatched current id scrolls to the first item.
        rvAudio.post {
            val targetIndex = items.indexOfFirst { it.id == currentId }
            val scrollTo = if (targetIndex >= 0) targetIndex else 0
            rvAudio.scrollToPosition(scrollTo)
            rvAudio.requestFocus()
        }
    }

    /**
     * Focus goes back to the audio button so D-pad navigation resumes where the panel was opened.
     */
    private fun closeAudioPanel() {
        panelAudio.visibility = View.GONE
        audioVisible = false
        btnAudio.requestFocus()
    }

    /**
     * Steps through aspectRatios: from index 5 it wraps to 0, sends null to the player and shows
     * "Auto".
     */
    private fun cycleAspectRatio() {
        aspectIndex = (aspectIndex + 1) % aspectRatios.size
        val ratio = aspectRatios[aspectIndex]
        if (ratio.isEmpty()) {
            mediaPlayer.setAspectRatio(null)
        } else {
            mediaPlayer.setAspectRatio(ratio)
        }
        mediaPlayer.setScale(0f) // scale 0 = fit to screen respetando ratio
        val label = if (ratio.isEmpty()) "Auto" else ratio
        Toast.makeText(this, "Aspecto: $label", Toast.LENGTH_SHORT).show()
        showControls()
    }

    /**
     * Each press moves to the next subtitle choice, with -1 as "off" in front of the player's
     * tracks. With tracks 3 and 4, the list is -1, 3, 4: from 4 the index wraps to -1, and from -1
     * it goes to 3.
     */
    private fun cycleSubtitleTrack() {
        val tracks = mediaPlayer.spuTracks ?: return
        if (tracks.isEmpty()) {
            Toast.makeText(this, "Sin subtítulos disponibles", Toast.LENGTH_SHORT).show()
            return
        }
        val currentId = mediaPlayer.spuTrack

        // Formato VLC: lista de (id, name) — id=-1 es "desactivado"
        val noTrack = listOf(-1 to "Sin subtítulos")
        val allTracks = noTrack + tracks.map { it.id to it.name }

        // A current id not in the list counts as index 0, so the next press picks the first real
        // track.
        val currentIndex = allTracks.indexOfFirst { it.first == currentId }.takeIf { it >= 0 } ?: 0
        val nextIndex = (currentIndex + 1) % allTracks.size
        val (nextId, nextName) = allTracks[nextIndex]

        mediaPlayer.setSpuTrack(nextId)
        Toast.makeText(this, "Subtítulos: $nextName", Toast.LENGTH_SHORT).show()
        showControls()
    }

    /**
     * Keeps only favorites of type "live" as the set for this screen; a failed result leaves the
     * previous set untouched.
     */
    private fun loadFavorites() {
        lifecycleScope.launch {
            when (val result = repository.getFavorites()) {
                is Result.Success -> {
                    favoriteIds =
                        result.data.favorites
                            ?.filter { it.contentType == "live" }
                            ?.map { it.contentId }
                            ?.toMutableSet()
                            ?: mutableSetOf()
                    updateFavoriteIcon()
                }
                else -> {}
            }
        }
    }

    /**
     * Acts on the channel at currentChannelIndex, so nothing happens when the playing content is
     * not in channelList.
     */
    private fun toggleFavorite() {
        lifecycleScope.launch {
            val ch = channelList.getOrNull(currentChannelIndex) ?: return@launch
            repository.toggleFavorite(ch.streamId.toString(), "live", ch.name, ch.streamIcon)
            if (favoriteIds.contains(ch.streamId.toString())) favoriteIds.remove(ch.streamId.toString())
            else favoriteIds.add(ch.streamId.toString())
            updateFavoriteIcon()
        }
    }

    /**
     * The icon reflects contentId, so it must be refreshed after every channel change, which
     * switchToChannelDirectStable does.
     */
    private fun updateFavoriteIcon() {
        val isFav = favoriteIds.contains(contentId)
        btnFavorite.setImageResource(
            if (isFav) R.drawable.ic_favorite_filled else R.drawable.ic_favorite
        )
        // Tintar en caliente
        btnFavorite.imageTintList = ColorStateList.valueOf(
            if (isFav) 0xFFEF4444.toInt() else 0xFFFFFFFF.toInt()
        )
    }

    /**
     * The channel panel and the EPG panel never stay open together: opening one closes the other.
     * Opening rebuilds the list and focuses the category list when there is one, otherwise the
     * channel list.
     */
    private fun toggleChannelPanel() {
        panelVisible = !panelVisible

        panelChannels.visibility = if (panelVisible) View.VISIBLE else View.GONE
        if (epgVisible) {
            epgVisible = false
            panelEpg.visibility = View.GONE
        }

        if (panelVisible) {
            hideLiveSideControls()
            setupSideChannelList()
            if (rvSideCategories != null) {
                rvSideCategories?.requestFocus()
            } else if (::rvSideChannels.isInitialized) {
                rvSideChannels.requestFocus()
            }
        } else {
            showLiveSideControls()
        }

        // Restarts the auto-hide timer; hideControls will not fade the controls while this panel
        // is open.
        showControls()
    }

    // ── EPG panel ────────────────────────────────────────────────────────────
    private fun toggleEpgPanel() {
        epgVisible = !epgVisible
        panelEpg.visibility = if (epgVisible) View.VISIBLE else View.GONE
        // Si abrimos EPG, cerramos el panel de canales
        if (panelVisible) { panelVisible = false; panelChannels.visibility = View.GONE }
        showControls()
    }

    // =========================================================================
    // Progreso
    // =========================================================================
    internal fun updateProgress() {
        if (seekAccumulator != 0L) return  // está acumulando saltos — no sobreescribir la barra

        val length = mediaPlayer.length
        val time   = mediaPlayer.time

        if (length > 0) {
            seekBar.progress = (time * 100 / length).toInt()
            val currentSec = time / 1000
            val totalSec   = length / 1000
            tvTime.text = String.format(
                "%02d:%02d / %02d:%02d",
                currentSec / 60, currentSec % 60,
                totalSec / 60, totalSec % 60
            )

            lastSavedProgress = time
            lastSavedDuration = length
        }
    }

    /**
     * Pausing cancels the watchdog, so a paused picture is not mistaken for a frozen stream, and
     * keeps the controls on screen. Playing again restarts the watchdog through the Playing event.
     */
    private fun togglePlayPause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            watchdogJob?.cancel()
            hideJob?.cancel()
        } else {
            mediaPlayer.play()
            scheduleHideControls()
        }
    }

    // =========================================================================
    // Watchdog
    // =========================================================================
    internal fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = lifecycleScope.launch(Dispatchers.IO) {
            delay(6_000)
            var lastTime = -1L
            var stuck    = 0
            var gotValid = 0
            while (isActive) {
                delay(1_000)
                // Counters restart while a reload is in progress, so a stream has to prove itself
                // again afterwards.
                if (isReconnecting || isSwitching) { stuck = 0; lastTime = -1; gotValid = 0; continue }
                var frozen = false
                try {
                    val t = mediaPlayer.time
                    if (t > 0) {
                        if (t != lastTime) { stuck = 0; gotValid++ }
                        else if (gotValid >= 6) stuck++
                        if (stuck >= 5) frozen = true else lastTime = t
                    }
                } catch (_: Exception) {}
                // doReconnect touches views, so it runs on the main thread; the loop ends here and
                // the next Playing event starts a new watchdog.
                if (frozen) { withContext(Dispatchers.Main) { doReconnect() }; return@launch }
            }
        }
    }

    /**
     * Reloads streamUrl up to 5 times until a Playing event clears isReconnecting. For on-demand
     * content it first keeps the furthest position reached, so playback resumes there; that
     * happens even when the guard below then returns.
     */
    internal fun doReconnect() {
        if (playbackStopped) return

        // Guardar posición antes de reconectar
        if (!isLive) {
            if (::mediaPlayer.isInitialized) {
                val t = mediaPlayer.time
                if (t > 0) {
                    val tSec = (t / 1000).toInt()
                    if (tSec > resumeSeconds) resumeSeconds = tSec
                }
            }
            // Resetear seek pendiente — se vuelve a aplicar al reanudar
            seekDone           = false
            resumeSeekAttempts = 0
        }

        // Only one reconnect loop at a time, and none while playStream is loading.
        if (isReconnecting || isSwitching) return
        isReconnecting = true
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch {
            progressLive.visibility  = View.VISIBLE
            tvReconnecting.visibility = View.VISIBLE
            var attempt = 0
            while (attempt < 5 && isActive) {
                attempt++
                tvReconnecting.text = "Reconectando $attempt de 5..."
                try {
                    // stop runs on the IO dispatcher so the main thread is not held while it
                    // returns.
                    withContext(Dispatchers.IO) { mediaPlayer.stop() }
                } catch (e: Exception) {
                    Log.e(TAG, "stop reconnect: ${e.message}")
                }
                delay(150)
                val media = Media(libVLC, Uri.parse(streamUrl))
                media.setHWDecoderEnabled(true, false)
                mediaPlayer.setMedia(media)
                media.release()
                mediaPlayer.play()

                // El evento Playing pone isReconnecting=false
                var connected = false
                var i = 1
                // Polls every 500 ms: i runs 1 to 12 for live (6 seconds) and 1 to 29 for
                // on-demand (14.5 seconds) before the 2 second pause and the next attempt.
                while (i < (if (isLive) 13 else 30)) {
                    delay(500)
                    if (!isReconnecting) { connected = true; break }
                    i++
                }
                if (connected) break
                delay(2_000)
            }
            // Every attempt failed: the message stays on screen and the flag is cleared so a later
            // error or watchdog can start over.
            if (isReconnecting) {
                progressLive.visibility = View.GONE
                tvReconnecting.text = "Canal no disponible"
                isReconnecting = false
            }
        }
    }

    // =========================================================================
    // Auto-hide controles
    // =========================================================================
    private fun showControls() {
        if (!controlsVisible) {
            controlsVisible = true
            controlsLayout.animate().alpha(1f).setDuration(200).start()
            showLiveSideControls()
            if (::btnPlayPause.isInitialized) btnPlayPause.requestFocus()
        }
        scheduleHideControls()
    }

    /**
     * Focus moves to the surface so the next key press reaches dispatchKeyEvent while controls are
     * hidden, which wakes them.
     */
    private fun hideControls() {
        // No ocultar si algún panel lateral está abierto
        if (panelVisible || epgVisible || audioVisible) return
        controlsVisible = false
        controlsLayout.animate().alpha(0f).setDuration(300).start()
        hideLiveSideControls()
        // Devolver el foco a la Surface
        if (::surfaceView.isInitialized) surfaceView.requestFocus()
    }

    private fun scheduleHideControls() {
        hideJob?.cancel()
        // Each call replaces the pending timer, so the controls fade 5 seconds after the last
        // interaction.
        hideJob = lifecycleScope.launch { delay(5_000); hideControls() }
    }

    // =========================================================================
    // Navegación VOD episodios
    // =========================================================================
    private fun configurePrevNextButtons() {
        if (isLive) return
        btnPrevChannel.visibility = View.VISIBLE
        btnNextChannel.visibility = View.VISIBLE
        btnPrevChannel.setImageResource(android.R.drawable.ic_media_rew)
        btnNextChannel.setImageResource(android.R.drawable.ic_media_ff)
        // En series mostrar también botones episodio si hay lista
        if (contentType == "series" && episodeIds.size > 1) {
            btnPrevEpisodeContainer?.visibility = View.VISIBLE
            btnNextEpisodeContainer?.visibility = View.VISIBLE
            btnPrevEpisode.setOnClickListener { navigateEpisode(-1) }
            btnNextEpisode.setOnClickListener { navigateEpisode(1) }
        } else {
            btnPrevEpisodeContainer?.visibility = View.GONE
            btnNextEpisodeContainer?.visibility = View.GONE
        }
    }

    /**
     * Moves within the episode list, clamped at both ends: with 3 episodes at index 2, delta 1
     * clamps to 2 and returns. streamUrl and contentId change before playStream because
     * doReconnect and the history saves read them.
     */
    fun navigateEpisode(delta: Int) {
        if (episodeIds.isEmpty()) return
        val newIdx = (episodeCurrent + delta).coerceIn(0, episodeIds.size - 1)
        if (newIdx == episodeCurrent) return
        // Runs before contentId changes, so leftover seeks, reconnects and saved progress from the
        // old episode cannot be applied to the new one.
        prepareEpisodeSwitchStable()
        episodeCurrent = newIdx
        val newId   = episodeIds[newIdx]
        val newExt  = episodeExts.getOrElse(newIdx) { "mp4" }
        val newName = episodeNames.getOrElse(newIdx) { contentName }
        contentId   = newId.toString()
        contentName = newName
        streamUrl   = xtreamService.getSeriesStreamUrl(newId, newExt)
        episodeExt  = newExt
        tvTitle.text = newName
        watchdogJob?.cancel()
        progressJob?.cancel()
        seekDone       = false
        // The new episode starts from the beginning; no resume seek is pending.
        resumeSeconds  = 0
        errorLayout.visibility = View.GONE
        playStream(streamUrl)
    }

    // =========================================================================
    // Seek
    // =========================================================================
    private var seekAccumulator = 0L
    private var seekApplyJob: Job? = null
    private var isSeeking = false

    /**
     * Collects repeated ±30 second presses and seeks once, 600 ms after the last one. From 100,000
     * ms, three forward presses make the preview 190,000 ms. At 10,000 ms one back press clamps to
     * 0. An unknown length discards the press.
     */
    private fun accumulateSeek(deltaMs: Long) {
        isSeeking = true
        seekAccumulator += deltaMs

        val length = mediaPlayer.length
        if (length <= 0L) {
            isSeeking = false
            seekAccumulator = 0L
            return
        }

        val baseTime = mediaPlayer.time
        val previewTime = (baseTime + seekAccumulator).coerceIn(0L, length)

        // Actualizar UI inmediatamente con el preview
        val length2 = mediaPlayer.length
        if (length2 > 0) {
            seekBar.progress = (previewTime * 100 / length2).toInt()
            val currentSec = previewTime / 1000
            val totalSec   = length2 / 1000
            tvTime.text = String.format(
                "%02d:%02d / %02d:%02d",
                currentSec / 60, currentSec % 60,
                totalSec / 60, totalSec % 60
            )
        }

        // Resetear countdown — se aplica 600ms después de la última pulsación
        seekApplyJob?.cancel()
        seekApplyJob = lifecycleScope.launch {
            delay(600)
            // Recomputed from the player's time when it fires, since playback kept moving during
            // the wait.
            val finalTime = (mediaPlayer.time + seekAccumulator).coerceIn(0L, mediaPlayer.length)
            mediaPlayer.setTime(finalTime)
            seekAccumulator = 0L
            isSeeking = false
        }

        showControls()
    }

    // =========================================================================
    // Progress job — primer guardado a los 60s, después cada 90s
    // =========================================================================
    internal fun startProgressJob() {
        progressJob?.cancel()
        progressJob = lifecycleScope.launch(Dispatchers.IO) {
            delay(60_000)
            while (isActive) {
                val pos   = mediaPlayer.time
                val total = mediaPlayer.length
                if (pos > 0 && total > 0) {
                    lastSavedProgress = pos
                    lastSavedDuration = total
                    repository.addToHistory(
                        contentId,
                        contentType,
                        contentName,
                        contentLogo,
                        (pos / 1000).toInt(),
                        (total / 1000).toInt(),
                        episodeExt,
                    )
                }
                delay(90_000)
            }
        }
    }

    /**
     * Called from onStop after the player has been stopped; if the player reports no time or
     * throws, the values recorded by suspendPlaybackStable or the last update are used. Nothing is
     * written for live content, an empty id or a zero position.
     */
    internal suspend fun saveProgressNow() {
        if (isLive || contentId.isEmpty()) return
        val pos   = try { if (mediaPlayer.time > 0) mediaPlayer.time else lastSavedProgress } catch (_: Exception) { lastSavedProgress }
        val total = try { if (mediaPlayer.length > 0) mediaPlayer.length else lastSavedDuration } catch (_: Exception) { lastSavedDuration }
        if (pos > 0) {
            repository.addToHistory(
                contentId,
                contentType,
                contentName,
                contentLogo,
                (pos / 1000).toInt(),
                (total / 1000).toInt(),
                episodeExt,
            )
        }
    }

    /**
     * Shows the error overlay; retry reloads the current streamUrl through playStream's default
     * argument.
     */
    private fun showError(msg: String) {
        errorLayout.visibility = View.VISIBLE
        tvErrorMsg.text = msg
        btnRetry.setOnClickListener { errorLayout.visibility = View.GONE; playStream() }
        btnRetry.requestFocus()
    }


    // =========================================================================
    // EPG
    // =========================================================================
    private fun loadEpg(streamId: String) {
        lifecycleScope.launch {
            try {
                val baseUrl  = sessionManager.getServerUrl()   ?: return@launch
                val username = sessionManager.getUsername()    ?: return@launch
                val password = sessionManager.getStoredPassword() ?: return@launch

                val url = "$baseUrl/player_api.php?username=$username&password=$password" +
                        "&action=get_simple_data_table&stream_id=$streamId"

                val json = withContext(Dispatchers.IO) {
                    runCatching { URL(url).readText() }.getOrNull()
                } ?: return@launch
                val epgArray = JSONObject(json).optJSONArray("epg_listings") ?: return@launch
                val now  = System.currentTimeMillis() / 1000L
                val fmt  = SimpleDateFormat("HH:mm", Locale.getDefault())

                val items = (0 until minOf(epgArray.length(), 20)).map { i ->
                    val ep = epgArray.getJSONObject(i)
                    val startTs = ep.optLong("start_timestamp", 0)
                    val stopTs  = ep.optLong("stop_timestamp", 0)
                    val title   = decodeBase64(ep.optString("title", ""))
                    EpgItem(fmt.format(Date(startTs * 1000)), title, startTs <= now && now <= stopTs)
                }
                // The user may have changed channel while the request ran; a stale answer is
                // dropped.
                if (streamId != contentId) return@launch
                rvPanelEpg.layoutManager = LinearLayoutManager(this@TvPlayerActivity)
                rvPanelEpg.adapter = TvEpgAdapter(items)
                val idx = items.indexOfFirst { it.isCurrent }
                if (idx >= 0) rvPanelEpg.scrollToPosition(idx)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Returns the input unchanged when it is not valid base64.
     */
    private fun decodeBase64(encoded: String): String =
        try {
            Base64.decode(encoded, Base64.DEFAULT).toString(Charsets.UTF_8).trim()
        } catch (_: Exception) {
            encoded
        }

    // =========================================================================
    // Reanudación y estado estable
    // =========================================================================
    private fun attemptPendingResume() {
        if (isLive || seekDone) return
        if (resumeSeconds <= 0 || resumeSeekAttempts >= 12) return
        resumeSeekAttempts++
        if (!::mediaPlayer.isInitialized) return
        if (mediaPlayer.setTime(resumeSeconds * 1000L) < 0L) return
        seekDone = true
        Log.i("TV_PLAYER", "ContinueWatching seek aplicado en ${resumeSeconds}s")
    }

    /**
     * Drops any accumulated seek that has not been applied yet, so it cannot fire on a different
     * stream.
     */
    private fun clearPendingSeekStable() {
        seekApplyJob?.cancel()
        seekApplyJob = null
        isSeeking = false
        seekAccumulator = 0L
    }

    /**
     * The live navigation view is found by tag and may be absent.
     */
    private fun hideLiveSideControls() {
        window.decorView.findViewWithTag<View>("live_channel_nav")?.visibility = View.GONE
    }

    /**
     * Live only; converts cached categories into XtreamCategory for the side list, which stays
     * empty when rvSideCategories is null.
     */
    private fun loadChannelCategories() {
        if (isLive) {
            lifecycleScope.launch {
                val categories = cacheRepository.getLiveCategories()
                setupSideCategoryList(categories.map { XtreamCategory(it.categoryId, it.categoryName, it.parentId) })
            }
        }
    }

    /**
     * Zeroing the saved position and length keeps saveProgressNow from recording the old episode's
     * position under the new episode's id.
     */
    private fun prepareEpisodeSwitchStable() {
        clearPendingSeekStable()
        reconnectJob?.cancel()
        watchdogJob?.cancel()
        isReconnecting = false
        lastSavedProgress = 0L
        lastSavedDuration = 0L
    }

    /**
     * Shown only for live content and only while no side panel is open.
     */
    private fun showLiveSideControls() {
        if (isLive && !panelVisible && !epgVisible && !audioVisible) {
            window.decorView.findViewWithTag<View>("live_channel_nav")?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs first in onStop. Setting playbackStopped blocks further events and reconnects. For
     * on-demand content it keeps the position in resumeSeconds with seekDone cleared, so the
     * reload in onStart seeks back to it.
     */
    private fun suspendPlaybackStable() {
        clearPendingSeekStable()
        playbackStopped = true
        try {
            if (::mediaPlayer.isInitialized) {
                if (!isLive) {
                    val time = mediaPlayer.time
                    if (time > 0L) {
                        lastSavedProgress = time
                        resumeSeconds = (time / 1000L).toInt()
                        seekDone = false
                        resumeSeekAttempts = 0
                        lastSavedDuration = mediaPlayer.length
                    }
                }
                mediaPlayer.stop()
            }
        } catch (_: Exception) {}
    }

    // LiveStateGuard invoca switchToChannelDirectStable por nombre
    private fun switchToChannel(ch: StreamEntity) {
        // The target method is named by a string, so the compiler does not link this call to
        // switchToChannelDirectStable and a rename produces no error here.
        LiveStateGuard.guarded(this, ch, "switchToChannelDirectStable")
    }

    // =========================================================================
    // Teclado
    // =========================================================================
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        val action = event.action
        val keyCode = event.keyCode
        if (action == KeyEvent.ACTION_UP) {
            // Consumir la liberación de la tecla que mostró los controles
            if (controlsWakeKey != 0 && keyCode == controlsWakeKey) {
                controlsWakeKey = 0
                return true
            }
        } else if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                if (isLive) {
                    navigateChannel(1)
                    showControls()
                }
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (isLive) {
                    navigateChannel(-1)
                    showControls()
                }
                return true
            }
            // Back first hides visible controls and only reaches onBackPressed when they are
            // hidden; with a panel open, onBackPressed closes it.
            if (!panelVisible && !epgVisible && !audioVisible) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (controlsVisible) {
                        hideControls()
                        return true
                    }
                    onBackPressed()
                    return true
                }
                if (!controlsVisible) {
                    controlsWakeKey = keyCode
                    showControls()
                    return true
                }
                // Any other key with controls shown delays the fade and then goes through normal
                // dispatch.
                scheduleHideControls()
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * For live content, returns the last channel and category to the caller so it can show where
     * the user ended up.
     */
    override fun finish() {
        if (isLive) {
            val data = Intent()
            data.putExtra("live_return_channel_id", contentId)
            data.putExtra("live_return_category_id", categoryId)
            setResult(RESULT_OK, data)
        }
        super.finish()
    }

    fun isPlaybackActiveStable(): Boolean = !playbackStopped && !isFinishing && !isDestroyed

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (panelVisible) {
            toggleChannelPanel()
            return
        }
        if (epgVisible) {
            toggleEpgPanel()
            return
        }
        if (audioVisible) {
            closeAudioPanel()
            return
        }
        if (controlsVisible) {
            hideControls()
            return
        }
        try { if (::mediaPlayer.isInitialized) mediaPlayer.stop() } catch (_: Exception) {}
        finish()
    }

    // =========================================================================
    // Ciclo de vida
    // =========================================================================
    override fun onDestroy() {
        clearPendingSeekStable()
        playbackStopped = true
        try { if (::mediaPlayer.isInitialized) mediaPlayer.setEventListener(null) } catch (_: Exception) {}
        super.onDestroy()
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        progressJob?.cancel()
        switchJob?.cancel()
        hideJob?.cancel()
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try { if (::mediaPlayer.isInitialized) mediaPlayer.vlcVout?.detachViews() } catch (_: Exception) {}
        try { if (::mediaPlayer.isInitialized) mediaPlayer.stop() } catch (_: Exception) {}
        try { if (::mediaPlayer.isInitialized) mediaPlayer.release() } catch (_: Exception) {}
        try { if (::libVLC.isInitialized) libVLC.release() } catch (_: Exception) {}
    }

    /**
     * Stops the player early when leaving for good; onStop handles the other cases.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            try { if (::mediaPlayer.isInitialized) mediaPlayer.stop() } catch (_: Exception) {}
        }
    }

    /**
     * On the first start playbackStopped is false, because onCreate has already begun playback.
     * After an onStop it reloads the same streamUrl, and for on-demand content the pending resume
     * seek returns to the saved second.
     */
    override fun onStart() {
        super.onStart()
        if (playbackStopped && !isFinishing) {
            playbackStopped = false
            if (::mediaPlayer.isInitialized) {
                playStream(streamUrl)
            }
        }
    }

    /**
     * Order matters: the position is recorded before jobs are cancelled and the player stopped,
     * and the save runs in cleanupScope so it outlives the activity.
     */
    override fun onStop() {
        suspendPlaybackStable()
        super.onStop()
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        progressJob?.cancel()
        switchJob?.cancel()
        hideJob?.cancel()
        isReconnecting = false
        isSwitching    = false
        try { if (::mediaPlayer.isInitialized) mediaPlayer.stop() } catch (_: Exception) {}
        cleanupScope.launch { try { saveProgressNow() } catch (e: Exception) { Log.e(TAG, "saveProgress: ${e.message}") } }
    }

    // =========================================================================
    // Categorías en vivo
    // =========================================================================
    fun selectLiveCategory(category: XtreamCategory) {
        categoryId = category.categoryId
        currentChannelIndex = -1
        loadChannelList()
    }

    /**
     * Does nothing when the layout has no category list; the current categoryId is highlighted.
     */
    fun setupSideCategoryList(categories: List<XtreamCategory>) {
        val list = rvSideCategories ?: return
        val adapter = TvCategoryAdapter(categories) { category -> selectLiveCategory(category) }
        categoryAdapter = adapter
        adapter.setSelected(categoryId)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    /**
     * bindViews must run first and setupVLC must come before playStream; the loads launched in
     * between finish later on the main thread.
     */
    fun startPlaybackDirect() {
        bindViews()
        loadChannelCategories()
        loadChannelList()
        if (isLive) { loadFavorites(); loadEpg(contentId) }
        showLiveSideControls()
        configurePrevNextButtons()
        setupVLC()
        playStream(streamUrl)
        if (::btnPlayPause.isInitialized) btnPlayPause.requestFocus()
        scheduleHideControls()
    }

    /**
     * Ignores its View argument and does nothing for on-demand content.
     */
    fun tvNextChannel(v: View?) {
        if (isLive) {
            navigateChannel(1)
            showControls()
        }
    }

    fun tvPreviousChannel(v: View?) {
        if (isLive) {
            navigateChannel(-1)
            showControls()
        }
    }
}
