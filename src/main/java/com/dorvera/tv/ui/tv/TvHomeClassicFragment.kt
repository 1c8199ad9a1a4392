/*
 * Sets up a TV home screen on a view it is given. It fills the header with the app name and logo
 * from SessionManager, sets up a WebView background, wires six buttons to tabs or the sync screen,
 * and starts a clock. It extends no framework class: it holds the activity and root view and works
 * only once load is called. load returns the clock coroutine, which cancel stops.
 */
package com.dorvera.tv.ui.tv

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.ClassicHome358
import com.dorvera.tv.utils.SessionManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Pantalla de inicio de Android TV con diseño "Classic": un WebView como fondo,
 * cabecera con logo, nombre y reloj, y botones navegables por D-pad.
 */
class TvHomeClassicFragment(
    private val activity: com.dorvera.tv.ui.tv.TvMainActivity,
    private val view: View,
    private val sessionManager: SessionManager
) {
    private var clockJob: Job? = null

    fun load(): Job {
        // Each lookup may return null, and every later use goes through ?., so a layout without a
        // view just skips that part.
        val webBg      = view.findViewById<WebView>(R.id.tvClassicBg)
        val ivLogo     = view.findViewById<ImageView>(R.id.tvClassicLogo)
        val tvAppName  = view.findViewById<TextView>(R.id.tvClassicAppName)
        val tvClock    = view.findViewById<TextView>(R.id.tvClassicClock)

        // ── Info header ───────────────────────────────────────────────────
        tvAppName?.text = sessionManager.getAppName()
        val logoUrl = sessionManager.getLogoUrl()
        // With an empty URL the ImageView keeps its layout image. Otherwise the launcher icon
        // shows while Glide loads.
        if (logoUrl.isNotEmpty() && ivLogo != null) {
            Glide.with(activity)
                .load(logoUrl)
                .placeholder(R.mipmap.ic_launcher)
                .into(ivLogo)
        }

        // ── WebView Classic ───────────────────────────────────────────────
        webBg?.let { setupBackgroundWeb(it) }

        // ── Botones D-pad ─────────────────────────────────────────────────
        val btnLive    = view.findViewById<LinearLayout>(R.id.tvClassicBtnLive)
        val btnMovies  = view.findViewById<LinearLayout>(R.id.tvClassicBtnMovies)
        val btnSeries  = view.findViewById<LinearLayout>(R.id.tvClassicBtnSeries)
        val btnSearch  = view.findViewById<LinearLayout>(R.id.tvClassicBtnSearch)
        val btnAccount = view.findViewById<LinearLayout>(R.id.tvClassicBtnAccount)
        val btnSync    = view.findViewById<LinearLayout>(R.id.tvClassicBtnSync)

        // These numbers are the indices goToTab receives: search is 5 and account is 4, as
        // written.
        btnLive?.setOnClickListener    { activity.goToTab(1) }
        btnMovies?.setOnClickListener  { activity.goToTab(2) }
        btnSeries?.setOnClickListener  { activity.goToTab(3) }
        btnSearch?.setOnClickListener  { activity.goToTab(5) }
        btnAccount?.setOnClickListener { activity.goToTab(4) }
        btnSync?.setOnClickListener {
            activity.startActivity(Intent(activity, SyncActivity::class.java))
        }

        // ── Focus effects ─────────────────────────────────────────────────
        listOf(btnLive, btnMovies, btnSeries, btnSearch, btnAccount, btnSync).forEach { btn ->
            btn?.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1f)
                          .scaleY(if (hasFocus) 1.06f else 1f)
                          .setDuration(150).start()
                // The same animator also raises z to 20 on focus, lifting the button above its
                // neighbours.
                v.animate().z(if (hasFocus) 20f else 0f).setDuration(150).start()
            }
        }

        // ── Reloj en tiempo real ──────────────────────────────────────────
        clockJob = activity.lifecycleScope.launch {
            // Spanish locale for day and month names, with 12-hour time and an AM/PM marker.
            val fmt = SimpleDateFormat("hh:mm a  ·  EEE, dd MMM", Locale("es"))
            while (isActive) {
                tvClock?.text = fmt.format(Date())
                // Refreshing every 20 s means the shown minute can lag by up to 20 s.
                delay(20_000L)
            }
        }

        // clockJob was assigned just above, so this returns the running job.
        return checkNotNull(clockJob)
    }

    private fun setupBackgroundWeb(web: WebView) {
        web.settings.apply {
            javaScriptEnabled          = true
            loadWithOverviewMode       = true
            useWideViewPort            = true
            domStorageEnabled          = true
            // Lets the page start media without a user tap.
            mediaPlaybackRequiresUserGesture = false
        }
        // Transparent background, so the views behind show through wherever the page draws
        // nothing.
        web.setBackgroundColor(0x00000000)
        web.isVerticalScrollBarEnabled   = false
        web.isHorizontalScrollBarEnabled = false
        web.overScrollMode               = View.OVER_SCROLL_NEVER
        // Not focusable, so D-pad focus stays on the buttons.
        web.isFocusable                  = false
        web.isFocusableInTouchMode       = false

        // Called after the settings above, so whatever ClassicHome358 loads runs with JavaScript
        // and DOM storage enabled.
        ClassicHome358.mount(web)
    }

    /**
     * Stops only the clock and leaves the WebView and listeners as they are.
     */
    fun cancel() {
        clockJob?.cancel()
    }
}
