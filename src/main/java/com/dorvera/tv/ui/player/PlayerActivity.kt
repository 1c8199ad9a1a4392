/*
 * Plays live channels, movies and series episodes through LibVLC on a SurfaceView, with onCreate
 * reading the content description from intent extras and then calling startPlaybackDirect. Every
 * start of media goes through loadAndPlay: the first play, episode and channel changes,
 * reconnections and the replay in onStart. loadAndPlay only applies a URL if it still equals
 * streamUrl and the activity is still active. The libVLC event listener drives most state: Playing
 * clears reconnect state and starts either the live watchdog or VOD progress saving and the resume
 * seek, while errors and early ends run doReconnect's retry loop. The @Volatile flags
 * isReconnecting and isSwitching, plus the playbackStopped flag, coordinate these coroutines.
 * onStop saves the position and stops playback, onStart replays the stream, and onDestroy releases
 * the player.
 */
package com.dorvera.tv.ui.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.StreamEntity
import com.dorvera.tv.data.model.XtreamCategory
import com.dorvera.tv.data.model.XtreamStream
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.ui.livetv.ChannelAdapter
import com.dorvera.tv.ui.tv.TvCategoryAdapter
import com.dorvera.tv.utils.LiveStateGuard
import com.dorvera.tv.utils.MobileBars352
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.PlayerMediaTracksHelper
import com.dorvera.tv.utils.PlayerSeriesBrowserHelper
import com.dorvera.tv.utils.SessionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Several fields are internal, and the activity itself is passed to ParentalGuard,
 * PlayerSeriesBrowserHelper, LiveStateGuard, EpgPanelLoader and LoadChannelCategoriesAction, so
 * those fields can be read or changed outside this class.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var surfaceView: SurfaceView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var btnAspect: ImageButton
    private lateinit var btnAudio: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvTime: TextView
    internal lateinit var tvAspect: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var controlsLayout: View
    private lateinit var sessionManager: SessionManager
    internal lateinit var repository: AppRepository
    private lateinit var xtreamService: XtreamService
    internal lateinit var cacheRepository: CacheRepository

    private lateinit var libVLC: LibVLC
    /**
     * Created in setupVLC, which runs only if ParentalGuard lets onCreate continue; this is why
     * several methods check ::mediaPlayer.isInitialized first.
     */
    internal lateinit var mediaPlayer: MediaPlayer

    /**
     * Starts true and is flipped by toggleControls; autoHideControls sets it back to false when
     * its timer fires.
     */
    private var controlsVisible = true
    /**
     * Milliseconds of inactivity before the controls hide; each interaction restarts the
     * countdown.
     */
    private val AUTO_HIDE_DELAY = 8000L
    /**
     * Taken from EXTRA_IS_LIVE, not from contentType, and chooses between the live branches
     * (watchdog, hidden seek bar, result extras in finish) and the VOD branches (progress saving,
     * resume seek).
     */
    private var isLive = false

    internal var contentId = ""
    internal var contentName = ""
    internal var contentType = ""
    internal var contentLogo = ""
    /**
     * loadAndPlay compares its argument with this field, so a load started for an older URL is
     * dropped once a switch has replaced it.
     */
    internal var streamUrl = ""
    /**
     * Target position in seconds for the pending resume seek; 0 or less means there is no seek to
     * do.
     */
    internal var resumeSeconds = 0
    /**
     * Set only when attemptPendingResume gets a non-negative result from setTime; cleared whenever
     * a new resume target is recorded.
     */
    internal var seekDone = false
    internal var episodeExt = "mp4"
    /**
     * Caps attemptPendingResume at 12 tries per resume target; it is reset together with seekDone.
     */
    private var resumeSeekAttempts = 0

    private var hideControlsJob:   Job? = null
    /**
     * Written on the main thread and read by the watchdog on Dispatchers.IO; the reconnect loop
     * treats its return to false, done by the Playing handler, as success.
     */
    @Volatile private var isReconnecting = false
    // isSwitching: true mientras se cambia de canal.
    // Suprime el watchdog y las reconexiones durante el cambio.
    @Volatile internal var isSwitching = false
    /**
     * While true, the event listener ignores every event and isPlaybackActiveStable is false, so
     * loadAndPlay will not start media; onStart clears it after a stop.
     */
    private var playbackStopped = false

    /**
     * Connect timeout is 10 s and read timeout is 15 s.
     */
    internal val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // ── ↑↓ Cambio de contenido ──────────────────────────────────────────────
    private var categoryId   = ""
    private lateinit var btnPrevChannel: ImageButton
    private lateinit var btnNextChannel: ImageButton

    // Series: listas paralelas de episodios
    private var episodeIds   = IntArray(0)
    /**
     * episodeIds, episodeExts and episodeNames are matched by index; the extension and name arrays
     * may be shorter, in which case navigateEpisode falls back to "mp4" and the current name.
     */
    private var episodeExts  = Array(0) { "" }
    private var episodeNames = Array(0) { "" }
    /**
     * Is -1 when no episode index was passed; a step of -1 or +1 from -1 is clamped to episode 0.
     */
    private var episodeCurrent = -1

    // Canales en vivo
    private var liveChannels    = listOf<StreamEntity>()
    /**
     * liveChannels stays empty until loadLiveChannels finishes, and the prev/next live branches do
     * nothing until then. The index can be -1 after selectLiveCategory until the reload recomputes
     * it.
     */
    private var currentChannelIndex = 0

    // ── Botones lista de canales / EPG ───────────────────────────────────────
    private lateinit var btnChannelList: ImageButton
    private lateinit var btnEpg: ImageButton

    // Panel lateral de canales en vivo
    private lateinit var layoutChannelPanel: View
    private lateinit var rvPanelChannels: RecyclerView
    /**
     * Tracks whether the panel is considered open, because hideChannelPanel only sets GONE at the
     * end of its animation.
     */
    private var channelPanelVisible = false

    /**
     * aspectLabels and aspectRatios must stay index-aligned; the empty entry is passed to VLC as
     * null to restore the default aspect, and "221:100" is the integer form of 2.21:1.
     */
    private val aspectLabels = listOf("Auto", "4:3", "16:9", "16:10", "1:1", "2.21:1")
    private val aspectRatios = listOf("", "4:3", "16:9", "16:10", "1:1", "221:100")
    private var currentAspectIndex = 0

    companion object {
        const val EXTRA_STREAM_URL      = "stream_url"
        const val EXTRA_CONTENT_ID      = "content_id"
        const val EXTRA_CONTENT_NAME    = "content_name"
        const val EXTRA_CONTENT_TYPE    = "content_type"
        const val EXTRA_CONTENT_LOGO    = "content_logo"
        const val EXTRA_IS_LIVE         = "is_live"
        const val EXTRA_RESUME_SECONDS  = "resume_seconds"
        const val EXTRA_EPISODE_EXT     = "episode_ext"
        const val EXTRA_CATEGORY_ID     = "category_id"
        private const val TAG           = "PLAYER"
    }

    // ── Reconexión automática ────────────────────────────────────────────────
    private var progressLive:     android.widget.ProgressBar? = null
    private var tvReconnecting:   TextView?                   = null
    /**
     * Each job is replaced with a cancel-then-launch pattern, so at most one of each kind is held
     * here; all are cancelled in onStop and onDestroy.
     */
    private var reconnectJob:     Job?                        = null
    private var switchJob:        Job?                        = null
    private var progressJob:      Job?                        = null
    private var watchdogJob:      Job?                        = null
    /**
     * Not tied to lifecycleScope, so the final save launched in onStop keeps running if the
     * activity is destroyed; the SupervisorJob keeps one failed launch from cancelling others.
     */
    private val cleanupScope      = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Inicia la reproducción.
     *
     * setupViews()  → encuentra las vistas (btnPrevChannel, etc.) y las configura
     * setupVLC()    → inicializa el reproductor (requiere surfaceView ya encontrada)
     * playStream()  → lanza la carga del stream
     */
    fun startPlaybackDirect() {
        // loadChannelCategories only launches work when isLive is true; the views it may need are
        // already found by setupViews.
        setupViews()
        loadChannelCategories()
        setupVLC()
        playStream()
    }

    /**
     * Extras are read before startPlaybackDirect because setupViews reads contentName and isLive,
     * and playStream needs streamUrl.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.dorvera.tv.R.layout.activity_player)

        // Modo inmersivo — oculta barras de sistema
        MobileBars352.visibility(window.decorView, 5638)

        // Mantener pantalla encendida mientras se reproduce contenido
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // CacheRepository is built from the same XtreamService instance that builds the stream
        // URLs.
        sessionManager  = SessionManager(this)
        repository      = AppRepository(sessionManager)
        xtreamService   = XtreamService(sessionManager)
        cacheRepository = CacheRepository(this, xtreamService)

        streamUrl      = intent.getStringExtra(EXTRA_STREAM_URL) ?: ""
        contentId      = intent.getStringExtra(EXTRA_CONTENT_ID) ?: ""
        contentName    = intent.getStringExtra(EXTRA_CONTENT_NAME) ?: ""
        // contentType falls back to "live" while isLive defaults to false on its own; live
        // branches test isLive, and episode branches test contentType == "series".
        contentType    = intent.getStringExtra(EXTRA_CONTENT_TYPE) ?: "live"
        contentLogo    = intent.getStringExtra(EXTRA_CONTENT_LOGO) ?: ""
        isLive         = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        resumeSeconds  = intent.getIntExtra(EXTRA_RESUME_SECONDS, 0)
        // Keeps the URL extension only if it is 2–4 letters; for example ".../12.mkv?x=1" gives
        // "mkv", while ".../index.m3u8" (contains digits) or a URL with no usable suffix gives
        // "mp4".
        episodeExt     = streamUrl.substringAfterLast('.').substringBefore('?')
            .lowercase().let { if (it.length in 2..4 && it.all { c -> c.isLetter() }) it else "mp4" }

        // The category is used to load the neighbouring live channels, is passed to ParentalGuard,
        // and is returned to the caller in finish.
        categoryId     = intent.getStringExtra(EXTRA_CATEGORY_ID) ?: ""
        // The episode list arrives under literal keys that are not among the companion constants;
        // absent arrays become empty, which disables episode navigation.
        episodeIds     = intent.getIntArrayExtra("episode_ids")     ?: IntArray(0)
        episodeExts    = intent.getStringArrayExtra("episode_exts") ?: emptyArray()
        episodeNames   = intent.getStringArrayExtra("episode_names") ?: emptyArray()
        episodeCurrent = intent.getIntExtra("episode_current", -1)

        // When the guard returns true, onCreate stops here, so views and mediaPlayer stay
        // uninitialized; onStop and onDestroy still run and rely on their isInitialized checks and
        // try/catch blocks.
        if (ParentalGuard.enforceIfNeeded(this@PlayerActivity, contentName, categoryId)) return

        startPlaybackDirect()

        PlayerSeriesBrowserHelper.setup(this@PlayerActivity)

        autoHideControls()

        // For live content with a category, the arrows and list button are shown right away,
        // before the channel list has loaded.
        if (isLive && categoryId.isNotEmpty()) {
            loadLiveChannels()
            if (::btnPrevChannel.isInitialized) btnPrevChannel.visibility = View.VISIBLE
            if (::btnNextChannel.isInitialized) btnNextChannel.visibility = View.VISIBLE
            if (::btnChannelList.isInitialized) btnChannelList.visibility = View.VISIBLE
        }
        // A series with at least two episodes reuses the channel arrow buttons for episode
        // navigation.
        if (contentType == "series" && episodeIds.size > 1) {
            btnPrevChannel.visibility = View.VISIBLE
            btnNextChannel.visibility = View.VISIBLE
        }
    }

    /**
     * Stops the current media on Dispatchers.IO, waits 150 ms, and then applies the new media only
     * if the activity is still active and url still equals streamUrl. This way a call whose URL
     * was replaced by a later switch does nothing.
     */
    internal suspend fun loadAndPlay(url: String) {
        try {
            withContext(Dispatchers.IO) { mediaPlayer.stop() }
        } catch (e: Exception) {
            // The imported CancellationException is the type coroutine cancellation throws, so
            // rethrowing it lets a cancelled switchJob or reconnectJob stop instead of continuing
            // to play().
            if (e is CancellationException) throw e
            Log.e(TAG, "Error en stop(): ${e.message}")
        }
        delay(150)
        if (isPlaybackActiveStable() && url == streamUrl) {
            try {
                val media = Media(libVLC, Uri.parse(url))
                media.setHWDecoderEnabled(true, false)
                mediaPlayer.media = media
                // The local Media reference is released immediately after it is handed to
                // mediaPlayer, before play() is called.
                media.release()
                mediaPlayer.play()
            } catch (e: RuntimeException) {
                Log.w(TAG, "No se pudo iniciar el contenido; el reproductor permanece disponible.")
            }
        }
    }

    /**
     * Clamps instead of wrapping: with 3 episodes and episodeCurrent 2, a delta of +1 yields 2
     * again and the method returns, so the last episode never jumps to the first.
     */
    private fun navigateEpisode(delta: Int) {
        if (episodeIds.isEmpty()) return
        val newIdx = (episodeCurrent + delta).coerceIn(0, episodeIds.size - 1)
        if (newIdx == episodeCurrent) return
        // Stops the reconnect and watchdog jobs before identity fields change, so neither acts on
        // the old episode.
        prepareEpisodeSwitchStable()
        episodeCurrent = newIdx
        val newId   = episodeIds[newIdx]
        val newExt  = episodeExts.getOrElse(newIdx) { "mp4" }
        val newName = episodeNames.getOrElse(newIdx) { contentName }
        contentId   = newId.toString()
        contentName = newName
        episodeExt  = newExt
        streamUrl   = xtreamService.getSeriesStreamUrl(newId, newExt)
        tvTitle.text = newName
        // Progress saving stops and resume state is cleared, so the new episode starts at 0 and
        // the next Playing event restarts saving under the new contentId.
        progressJob?.cancel()
        seekDone = false
        resumeSeconds = 0
        lastSavedProgress = 0L
        lastSavedDuration = 0L
        switchJob?.cancel()
        switchJob = lifecycleScope.launch { loadAndPlay(streamUrl) }
    }

    private fun loadLiveChannels() {
        lifecycleScope.launch {
            // Runs on the main dispatcher of lifecycleScope; the current channel is found by
            // comparing streamId as a string with contentId, and index 0 is used when it is not in
            // the list.
            liveChannels = cacheRepository.getStreamsByCategory(categoryId)
            val idx = liveChannels.indexOfFirst { it.streamId.toString() == contentId }
            currentChannelIndex = if (idx < 0) 0 else idx
            runOnUiThread {
                // The arrow and list buttons are shown only when the category has more than one
                // channel, and the side panel is rebuilt on every load.
                if (liveChannels.size > 1) {
                    btnPrevChannel.visibility = View.VISIBLE
                    btnNextChannel.visibility = View.VISIBLE
                    btnChannelList.visibility = View.VISIBLE
                }
                setupChannelPanel()
            }
        }
    }

    private fun setupChannelPanel() {
        // A tap maps the channel back to its index in liveChannels, which is -1 if it is not
        // found, then switches and closes the panel.
        val adapter = ChannelAdapter { channel: XtreamStream ->
            val url = xtreamService.getLiveStreamUrl(channel.streamId)
            val idx = liveChannels.indexOfFirst { it.streamId == channel.streamId }
            switchToChannel(channel.streamId.toString(), channel.name, url, idx)
            hideChannelPanel()
        }
        rvPanelChannels.layoutManager = LinearLayoutManager(this)
        rvPanelChannels.adapter = adapter
        // Converts the cached StreamEntity rows into the XtreamStream type that ChannelAdapter
        // takes, passing fields by position.
        adapter.submitList(liveChannels.map {
            XtreamStream(it.num, it.name, it.streamId, it.streamIcon, it.epgChannelId, it.categoryId, it.tvArchive)
        })
        if (currentChannelIndex >= 0) rvPanelChannels.scrollToPosition(currentChannelIndex)
    }

    /**
     * Cancels every playback job, then sets isSwitching so the watchdog and doReconnect stay idle.
     * The finally block clears it even if the launch is cancelled, but it is cleared once
     * loadAndPlay returns, not when the Playing event arrives.
     */
    private fun switchToChannelDirectStable(id: String, name: String, url: String, index: Int) {
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        switchJob?.cancel()
        isReconnecting = false
        isSwitching = true
        contentId = id
        contentName = name
        streamUrl = url
        currentChannelIndex = index
        tvTitle.text = name
        progressLive?.visibility = View.VISIBLE
        tvReconnecting?.visibility = View.GONE
        switchJob = lifecycleScope.launch {
            try { loadAndPlay(streamUrl) } finally { isSwitching = false }
        }
    }

    /**
     * Slides the panel to translation 0 and scrolls to the current channel when an index is known.
     */
    private fun showChannelPanel() {
        channelPanelVisible = true
        layoutChannelPanel.visibility = View.VISIBLE
        layoutChannelPanel.animate().translationY(0f).setDuration(250).start()
        if (currentChannelIndex >= 0) rvPanelChannels.scrollToPosition(currentChannelIndex)
    }

    /**
     * Slides the panel down by its own height and sets GONE only when the animation ends.
     */
    private fun hideChannelPanel() {
        channelPanelVisible = false
        layoutChannelPanel.animate()
            .translationY(layoutChannelPanel.height.toFloat())
            .setDuration(200)
            .withEndAction { layoutChannelPanel.visibility = View.GONE }
            .start()
    }

    /**
     * Waits 6 s, then samples mediaPlayer.time each second. Stalls count only after at least 6
     * samples that moved; after 5 further identical samples in a row, it runs doReconnect on the
     * main thread and ends. The next Playing event starts a new watchdog.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = lifecycleScope.launch(Dispatchers.IO) {
            var lastPos = -1L
            var stuckCount = 0
            var validCount = 0
            delay(6000)
            while (isActive) {
                delay(1000)
                // While a reconnect or switch is running, all counters reset, so a stall is
                // measured only on a stream that has settled.
                if (isReconnecting || isSwitching) {
                    stuckCount = 0
                    lastPos = -1L
                    validCount = 0
                    continue
                }
                try {
                    val pos = mediaPlayer.time
                    // Non-positive times are skipped, which means a stream that never reports a
                    // position is never declared stalled.
                    if (pos <= 0L) continue
                    if (pos != lastPos) {
                        // validCount is never reset while playback runs normally; for example, 8 s
                        // of movement followed by a freeze triggers the reconnect after the fifth
                        // unchanged sample.
                        validCount++
                        stuckCount = 0
                    } else if (validCount >= 6) {
                        stuckCount++
                    }
                    if (stuckCount < 5) {
                        lastPos = pos
                        continue
                    }
                } catch (e: Exception) {
                    continue
                }
                // La posición no avanza: se fuerza la reconexión
                withContext(Dispatchers.Main) { doReconnect() }
                return@launch
            }
        }
    }

    /**
     * Also runs the view setup that depends on isLive, so it must run after the extras are read.
     */
    private fun setupViews() {
        surfaceView    = findViewById(com.dorvera.tv.R.id.surfaceView)
        btnPlayPause   = findViewById(com.dorvera.tv.R.id.btnPlayPause)
        btnBack        = findViewById(com.dorvera.tv.R.id.btnBack)
        btnAspect      = findViewById(com.dorvera.tv.R.id.btnAspect)
        btnAudio       = findViewById(com.dorvera.tv.R.id.btnAudio)
        btnEpg         = findViewById(com.dorvera.tv.R.id.btnEpg)
        tvTitle        = findViewById(com.dorvera.tv.R.id.tvTitle)
        tvTime         = findViewById(com.dorvera.tv.R.id.tvTime)
        tvAspect       = findViewById(com.dorvera.tv.R.id.tvAspect)
        seekBar        = findViewById(com.dorvera.tv.R.id.seekBar)
        controlsLayout = findViewById(com.dorvera.tv.R.id.controlsLayout)
        tvReconnecting = findViewById(com.dorvera.tv.R.id.tvReconnecting)
        progressLive   = findViewById(com.dorvera.tv.R.id.progressLive)
        btnPrevChannel = findViewById(com.dorvera.tv.R.id.btnPrevChannel)
        btnNextChannel = findViewById(com.dorvera.tv.R.id.btnNextChannel)
        btnChannelList = findViewById(com.dorvera.tv.R.id.btnChannelList)
        layoutChannelPanel = findViewById(com.dorvera.tv.R.id.layoutChannelPanel)
        rvPanelChannels    = findViewById(com.dorvera.tv.R.id.rvPanelChannels)

        tvTitle.text = contentName
        // Live content hides the seek bar and shows "EN VIVO" in place of the time.
        if (isLive) { seekBar.visibility = View.GONE; tvTime.text = "EN VIVO" }

        // ── ↑↓ Cambiar episodio o canal ────────────────────────────────────
        btnPrevChannel.setOnClickListener {
            // The episode branch wins over the live branch; for live, the index wraps backwards,
            // so with 10 channels index 0 becomes (0 - 1 + 10) % 10 = 9.
            when {
                contentType == "series" && episodeIds.size > 1 -> { navigateEpisode(-1); autoHideControls() }
                isLive && liveChannels.isNotEmpty() -> {
                    val newIdx = (currentChannelIndex - 1 + liveChannels.size) % liveChannels.size
                    val ch = liveChannels[newIdx]
                    switchToChannel(ch.streamId.toString(), ch.name, xtreamService.getLiveStreamUrl(ch.streamId), newIdx)
                    autoHideControls()
                }
            }
        }
        btnNextChannel.setOnClickListener {
            when {
                contentType == "series" && episodeIds.size > 1 -> { navigateEpisode(1); autoHideControls() }
                isLive && liveChannels.isNotEmpty() -> {
                    // Wraps forward: with 10 channels, index 9 becomes 0.
                    val newIdx = (currentChannelIndex + 1) % liveChannels.size
                    val ch = liveChannels[newIdx]
                    switchToChannel(ch.streamId.toString(), ch.name, xtreamService.getLiveStreamUrl(ch.streamId), newIdx)
                    autoHideControls()
                }
            }
        }

        // ── Botón lista de canales → panel lateral ─────────────────────────
        btnChannelList.setOnClickListener {
            // The panel state is tracked by channelPanelVisible, not by view visibility, because
            // hiding is animated.
            if (channelPanelVisible) hideChannelPanel() else showChannelPanel()
            autoHideControls()
        }

        findViewById<ImageButton>(com.dorvera.tv.R.id.btnClosePanel).setOnClickListener {
            hideChannelPanel()
        }

        // Goes through the overridden finish so a live session returns its channel and category.
        btnBack.setOnClickListener { finish() }

        btnPlayPause.setOnClickListener {
            // Pausing also cancels the watchdog, so a paused live stream is not treated as
            // stalled; the Playing event on resume starts it again.
            if (mediaPlayer.isPlaying) { mediaPlayer.pause(); watchdogJob?.cancel(); btnPlayPause.setImageResource(android.R.drawable.ic_media_play) }
            else { mediaPlayer.play(); btnPlayPause.setImageResource(android.R.drawable.ic_media_pause) }
            autoHideControls()
        }

        btnAspect.setOnClickListener {
            // Cycles through indices 0–5 and back to 0.
            currentAspectIndex = (currentAspectIndex + 1) % aspectRatios.size
            val ratio = aspectRatios[currentAspectIndex]
            mediaPlayer.setAspectRatio(ratio.ifEmpty { null })
            tvAspect.text = aspectLabels[currentAspectIndex]
            tvAspect.visibility = View.VISIBLE
            // Hides the aspect label after 2 s in a separate coroutine.
            lifecycleScope.launch {
                delay(2000)
                tvAspect.visibility = View.GONE
            }
            autoHideControls()
        }

        btnAudio.setOnClickListener {
            showAudioTrackMenu()
            autoHideControls()
        }

        btnEpg.setOnClickListener {
            showEpgPanel()
            autoHideControls()
        }

        surfaceView.setOnClickListener { toggleControls() }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // The seek bar runs 0–100 as a percentage; with length 3,600,000 ms, progress 25
                // seeks to 900,000 ms, computed in Long arithmetic.
                if (fromUser) { mediaPlayer.setTime(mediaPlayer.length * progress / 100) }
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    private fun showEpgPanel() {
        // Returns without showing anything when the server URL, username or stored password is
        // missing.
        val serverUrl = sessionManager.getServerUrl() ?: return
        val username  = sessionManager.getUsername() ?: return
        val password  = sessionManager.getStoredPassword() ?: return

        val popupView = LayoutInflater.from(this).inflate(com.dorvera.tv.R.layout.popup_epg, null)
        // The popup is 40% of the screen width and full height, and is created focusable.
        val popup = PopupWindow(
            popupView,
            (resources.displayMetrics.widthPixels * 0.4).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT,
            true
        )
        popup.elevation = 24f

        val tvEpgCurrent  = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgCurrent)
        val tvEpgTime     = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgTime)
        val tvEpgDesc     = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgDesc)
        val tvEpgNext     = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgNext)
        val tvEpgNextTime = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgNextTime)
        val layoutEpgList = popupView.findViewById<LinearLayout>(com.dorvera.tv.R.id.layoutEpgList)
        val progressEpg   = popupView.findViewById<ProgressBar>(com.dorvera.tv.R.id.progressEpg)
        val tvEpgChannel  = popupView.findViewById<TextView>(com.dorvera.tv.R.id.tvEpgChannel)
        tvEpgChannel.text = contentName

        popup.showAtLocation(surfaceView, Gravity.END, 0, 0)

        lifecycleScope.launch {
            // EpgPanelLoader gets the credentials and the popup's views, and is invoked in
            // lifecycleScope after the popup is shown.
            EpgPanelLoader(
                serverUrl, username, password, this@PlayerActivity, progressEpg, tvEpgCurrent, layoutEpgList,
                tvEpgTime, tvEpgDesc, popupView, tvEpgNext, tvEpgNextTime
            )()
        }
    }

    /**
     * Decodes standard Base64 to UTF-8 text; if decoding throws, the input is returned unchanged.
     */
    internal fun decodeBase64(encoded: String): String =
        try {
            String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            encoded
        }

    private fun setupVLC() {
        // Standard VLC options: RTSP over TCP, 4000 ms network cache and 2000 ms live cache, HTTP
        // reconnection, and no dropping or skipping of late frames.
        val options = arrayListOf(
            "--no-drop-late-frames", "--no-skip-frames",
            "--rtsp-tcp", "--network-caching=4000", "--live-caching=2000",
            "--http-reconnect"
        )
        libVLC = LibVLC(this, options)
        mediaPlayer = MediaPlayer(libVLC)

        // Attaches the VLC video output when the surface exists, follows size changes, and
        // detaches when it is destroyed; runtime errors from the output are ignored.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    mediaPlayer.vlcVout.setVideoSurface(holder.surface, holder)
                    mediaPlayer.vlcVout.setWindowSize(surfaceView.width, surfaceView.height)
                    mediaPlayer.vlcVout.attachViews()
                } catch (_: RuntimeException) {}
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                try {
                    mediaPlayer.vlcVout.setWindowSize(width, height)
                } catch (_: RuntimeException) {}
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try { mediaPlayer.vlcVout.detachViews() } catch (_: RuntimeException) {}
            }
        })

        // After playbackStopped is set, no event is handled; the UI updates are posted with
        // runOnUiThread and also re-check isPlaybackActiveStable.
        mediaPlayer.setEventListener { event ->
            if (playbackStopped) return@setEventListener
            when (event.type) {
                // Playing is the success signal for reconnection: clearing isReconnecting here is
                // what the polling loop in doReconnect waits for.
                MediaPlayer.Event.Playing -> {
                    runOnUiThread {
                        if (!isPlaybackActiveStable()) return@runOnUiThread
                        btnPlayPause.setImageResource(android.R.drawable.ic_media_pause)
                    }
                    // Live playback cancels the reconnect job and starts a fresh watchdog; VOD
                    // playback restarts progress saving and queues a resume seek.
                    if (isLive) {
                        runOnUiThread {
                            if (!isPlaybackActiveStable()) return@runOnUiThread
                            isReconnecting = false
                            reconnectJob?.cancel()
                            progressLive?.visibility  = View.GONE
                            tvReconnecting?.visibility = View.GONE
                            startWatchdog()
                        }
                    } else {
                        runOnUiThread { isReconnecting = false; progressLive?.visibility = View.GONE; tvReconnecting?.visibility = View.GONE }
                        startProgressSaving()
                        // This is only the first resume attempt; each TimeChanged event retries
                        // until the seek is applied or 12 attempts are used.
                        if (resumeSeconds > 0 && !seekDone) {
                            lifecycleScope.launch { attemptPendingResume() }
                        }
                    }
                }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped ->
                    runOnUiThread {
                        if (!isPlaybackActiveStable()) return@runOnUiThread
                        btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
                    }
                // An end within 15 s of a known duration counts as a real end; for example, length
                // 2,700,000 ms and time 2,690,000 ms meet the 2,685,000 ms limit. A series then
                // moves to the next episode, and anything else simply stops.
                MediaPlayer.Event.EndReached -> {
                    if (::mediaPlayer.isInitialized) {
                        val timeMs = mediaPlayer.time
                        val durMs  = mediaPlayer.length
                        if (durMs > 0 && timeMs >= durMs - 15_000L) {
                            if (contentType == "series") { navigateEpisode(1) }
                            return@setEventListener
                        }
                    }
                    // An end without a known duration, or an early end (as with a dropped live
                    // stream), is handled like an error.
                    doReconnect()
                }
                MediaPlayer.Event.EncounteredError -> doReconnect()
                MediaPlayer.Event.TimeChanged -> {
                    // For VOD, each position update retries the pending resume and refreshes the
                    // seek bar and time text.
                    if (!isLive) { attemptPendingResume(); updateProgress() }
                }
            }
        }
    }

    private fun playStream() {
        if (streamUrl.isEmpty()) return
        switchJob = lifecycleScope.launch { loadAndPlay(streamUrl) }
    }

    /**
     * For VOD, this records the current position as the resume target before the busy check, even
     * if a reconnect is already running. Only a later position is kept: for example, 125,400 ms
     * gives 125, which replaces a target of 90 but not one of 200.
     */
    internal fun doReconnect() {
        if (playbackStopped) return
        if (!isLive) {
            if (::mediaPlayer.isInitialized) {
                val t = mediaPlayer.time
                if (t > 0) {
                    val estimate = (t / 1000L).toInt()
                    if (estimate > resumeSeconds) resumeSeconds = estimate
                }
            }
            seekDone = false
            resumeSeekAttempts = 0
        }
        if (isReconnecting || isSwitching) return
        // From here until Playing or the end of the loop, the watchdog and further doReconnect
        // calls are suppressed.
        isReconnecting = true

        watchdogJob?.cancel()
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch {
            progressLive?.visibility   = View.VISIBLE
            tvReconnecting?.visibility = View.VISIBLE

            var attempt = 0
            // Makes up to 5 attempts, each a loadAndPlay, then polling every 250 ms for up to 6 s
            // (live) or 15 s (VOD), then a 2 s pause. For live, that is about 5 × 8.15 s ≈ 41 s
            // before giving up.
            while (attempt < 5 && isActive) {
                attempt++
                tvReconnecting?.text = "Reconectando $attempt de 5..."
                loadAndPlay(streamUrl)

                var connected = false
                val waitMs = if (isLive) 6_000 else 15_000
                var ms = 0
                while (ms < waitMs) {
                    delay(250)
                    ms += 250
                    // Success is detected only through the flag the Playing handler clears; for
                    // live, that handler also cancels this job, which ends the loop through
                    // cancellation.
                    if (!isReconnecting) { connected = true; break }
                }
                if (connected) return@launch

                delay(2_000)
            }

            // After the last failed attempt, the spinner is hidden and the message stays visible
            // as "Canal no disponible".
            if (isReconnecting) {
                progressLive?.visibility   = View.GONE
                tvReconnecting?.text       = "Canal no disponible"
                isReconnecting             = false
            }
        }
    }

    /**
     * These hold the last positive position and length in ms; saveProgressNow falls back to them
     * when the player reports nothing usable.
     */
    private var lastSavedProgress = 0L
    private var lastSavedDuration = 0L

    /**
     * Cancels any earlier loop, so each Playing event restarts the timer and the first save comes
     * 60 s after the latest Playing.
     */
    private fun startProgressSaving() {
        if (isLive || contentId.isEmpty()) return
        progressJob?.cancel()
        // Runs on Dispatchers.IO and calls repository.addToHistory only when both position and
        // length are positive.
        progressJob = lifecycleScope.launch(Dispatchers.IO) {
            // Primera muestra a los 60 s, luego cada 90 s
            delay(60_000L)
            while (isActive) {
                val pos = mediaPlayer.time
                val dur = mediaPlayer.length
                if (pos > 0L && dur > 0L) {
                    lastSavedProgress = pos
                    lastSavedDuration = dur
                    repository.addToHistory(
                        contentId, contentType, contentName, contentLogo,
                        stopTimeSeconds = (pos / 1_000L).toInt(),
                        totalDurationSeconds = (dur / 1_000L).toInt(),
                        episodeExt = episodeExt
                    )
                }
                delay(90_000L)
            }
        }
    }

    /**
     * Called from onStop after suspendPlaybackStable has already stopped the player. If the
     * stopped player reports no positive time or length, or throws, the values captured before the
     * stop are used. Nothing is saved when the position is 0.
     */
    private suspend fun saveProgressNow() {
        if (isLive || contentId.isEmpty()) return
        val pos = try { if (mediaPlayer.time > 0L) mediaPlayer.time else lastSavedProgress } catch (e: Exception) { lastSavedProgress }
        val dur = try { if (mediaPlayer.length > 0L) mediaPlayer.length else lastSavedDuration } catch (e: Exception) { lastSavedDuration }
        // A missing duration is saved as 0 total seconds; milliseconds are truncated, so 125,900
        // ms becomes 125.
        if (pos > 0L) {
            repository.addToHistory(
                contentId, contentType, contentName, contentLogo,
                stopTimeSeconds = (pos / 1_000L).toInt(),
                totalDurationSeconds = (dur / 1_000L).toInt(),
                episodeExt = episodeExt
            )
        }
    }

    /**
     * Posted to the UI thread; nothing updates until the length is known, which avoids a division
     * by zero.
     */
    private fun updateProgress() { runOnUiThread {
        val lengthMs   = mediaPlayer.length
        val currentMs  = mediaPlayer.time
        if (lengthMs > 0) {
            // For example, 900,000 of 3,600,000 ms gives progress 25.
            seekBar.progress = (100 * currentMs / lengthMs).toInt()
            val cur = currentMs / 1_000L; val tot = lengthMs / 1_000L
            // Minutes are not split into hours, so a 3600 s total shows as "60:00".
            tvTime.text = String.format("%02d:%02d / %02d:%02d", cur/60, cur%60, tot/60, tot%60)
            if (currentMs > 0L) { lastSavedProgress = currentMs; lastSavedDuration = lengthMs }
        }
    }}

    /**
     * Showing the controls starts the hide timer, while hiding them directly does not.
     */
    private fun toggleControls() {
        controlsVisible = !controlsVisible
        controlsLayout.visibility = if (controlsVisible) View.VISIBLE else View.GONE
        if (controlsVisible) autoHideControls()
    }

    /**
     * Cancels any earlier timer, so each interaction gives a full AUTO_HIDE_DELAY before the
     * controls hide.
     */
    private fun autoHideControls() {
        hideControlsJob?.cancel()
        hideControlsJob = lifecycleScope.launch {
            delay(AUTO_HIDE_DELAY)
            if (controlsVisible) { controlsLayout.visibility = View.GONE; controlsVisible = false }
        }
    }

    override fun onStop() {
        // Must run first: it captures the position before stopping and sets playbackStopped, so
        // events that come with the stop are ignored.
        suspendPlaybackStable()
        super.onStop()
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        progressJob?.cancel()
        switchJob?.cancel()
        hideControlsJob?.cancel()
        isReconnecting = false
        isSwitching    = false
        // The save runs in cleanupScope, so it outlives this activity's lifecycleScope.
        cleanupScope.launch {
            try { saveProgressNow() } catch (e: Exception) { android.util.Log.e(TAG, "saveProgress: ${e.message}") }
        }
    }

    override fun onDestroy() {
        // The flag is set and the listener removed before teardown, so no event handler touches
        // the player while it is being released.
        playbackStopped = true
        try { if (::mediaPlayer.isInitialized) mediaPlayer.setEventListener(null) } catch (_: Exception) {}
        super.onDestroy()
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        progressJob?.cancel()
        switchJob?.cancel()
        hideControlsJob?.cancel()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Teardown goes in this order: detach the video output, stop, release the player, then
        // release LibVLC; each step is wrapped so one failure does not skip the rest.
        try { mediaPlayer.vlcVout.detachViews() } catch (_: Exception) {}
        try { mediaPlayer.stop()                } catch (_: Exception) {}
        try { mediaPlayer.release()             } catch (_: Exception) {}
        try { libVLC.release()                  } catch (_: Exception) {}
    }

    /**
     * Is called from the Playing coroutine and from each TimeChanged event. For example,
     * resumeSeconds 125 calls setTime(125000). A negative return leaves seekDone false so the next
     * event tries again, up to 12 times.
     */
    private fun attemptPendingResume() {
        if (isLive || seekDone) return
        val resume = resumeSeconds
        if (resume <= 0) return
        if (resumeSeekAttempts >= 12) return
        resumeSeekAttempts++
        if (::mediaPlayer.isInitialized) {
            if (mediaPlayer.setTime(resume * 1000L) < 0L) return
            seekDone = true
            Log.i(TAG, "ContinueWatching seek aplicado en ${resume}s")
        }
    }

    /**
     * Only live content loads categories; the work is passed to LoadChannelCategoriesAction with
     * this activity.
     */
    private fun loadChannelCategories() {
        if (isLive) {
            lifecycleScope.launch {
                LoadChannelCategoriesAction(this@PlayerActivity)()
            }
        }
    }

    /**
     * Clears reconnect state and the cached position for the outgoing episode, but does not set
     * isSwitching.
     */
    private fun prepareEpisodeSwitchStable() {
        reconnectJob?.cancel()
        watchdogJob?.cancel()
        isReconnecting = false
        lastSavedProgress = 0L
        lastSavedDuration = 0L
    }

    /**
     * Does nothing when mediaPlayer was never created.
     */
    private fun showAudioTrackMenu() {
        if (::mediaPlayer.isInitialized) {
            PlayerMediaTracksHelper.showAudioAndSubtitlesMenu(this, mediaPlayer)
        }
    }

    /**
     * Unlike doReconnect, it overwrites the resume target with the current position even if it is
     * earlier. For example, 754,300 ms gives resumeSeconds 754, which the replay in onStart then
     * seeks to.
     */
    private fun suspendPlaybackStable() {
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

    /**
     * The prev/next buttons and the panel taps all change channels through this call to
     * LiveStateGuard.mobileSwitch.
     */
    private fun switchToChannel(id: String, name: String, url: String, index: Int) {
        LiveStateGuard.mobileSwitch(this, id, name, url, index)
    }

    /**
     * Live sessions return the current channel id and category with RESULT_OK; VOD sets no result.
     */
    override fun finish() {
        if (isLive) {
            val result = Intent()
            result.putExtra("live_return_channel_id", contentId)
            result.putExtra("live_return_category_id", categoryId)
            setResult(RESULT_OK, result)
        }
        super.finish()
    }

    /**
     * Is false after onStop or onDestroy has set playbackStopped, and while the activity is
     * finishing or destroyed.
     */
    fun isPlaybackActiveStable(): Boolean = !playbackStopped && !isFinishing && !isDestroyed

    /**
     * Sends back navigation through finish so the live result extras are set.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Does nothing on the first start after onCreate, because playbackStopped is still false;
        // after a stop, it replays streamUrl from the start, and VOD then seeks to resumeSeconds.
        if (playbackStopped && !isFinishing) {
            playbackStopped = false
            if (::mediaPlayer.isInitialized) playStream()
        }
    }

    fun selectLiveCategory(category: XtreamCategory) {
        categoryId = category.categoryId
        val selected = categoryId
        // -1 marks that no channel is current until loadLiveChannels looks up contentId in the new
        // category, which falls back to 0.
        currentChannelIndex = -1
        val view = window.decorView.findViewWithTag<View>("live_mobile_category_list")
        if (view is RecyclerView) {
            val adapter = view.adapter
            if (adapter is TvCategoryAdapter) adapter.setSelected(selected)
        }
        // Reloads the channels and rebuilds the side panel for the new category.
        loadLiveChannels()
    }

    /**
     * Does nothing if no view has the tag "live_mobile_category_list" or that view is not a
     * RecyclerView; taps on a category go to selectLiveCategory.
     */
    fun setupMobileCategoryList(categories: List<XtreamCategory>) {
        val view = window.decorView.findViewWithTag<View>("live_mobile_category_list")
        if (view is RecyclerView) {
            // Blocks focus for the list's items and keeps the list from taking focus in touch
            // mode.
            view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            view.isFocusableInTouchMode = false
            val adapter = TvCategoryAdapter(categories) { category: XtreamCategory -> selectLiveCategory(category) }
            adapter.setSelected(categoryId)
            view.layoutManager = LinearLayoutManager(this)
            view.adapter = adapter
        }
    }
}
