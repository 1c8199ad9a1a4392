/*
 * Shows a sync screen that downloads the catalog through CacheRepository.syncAll, shows its
 * progress, then opens the profile screen or asks the user to retry or log out. onCreate first
 * asks DailySyncPolicy whether to go on, then sets the orientation, binds the views and calls
 * startSync. startSync runs in lifecycleScope, records the result with DailySyncPolicy before any
 * navigation, and falls back to earlier cached content when the sync throws. DailySyncPolicy is
 * also told when the screen hands off (goToMain) and when it is destroyed (onDestroy).
 */
package com.dorvera.tv.ui.sync

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.SyncReport
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.ui.tv.TvProfilesActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.DeviceLogoutNotifier
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.SessionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var cacheRepository: CacheRepository

    private lateinit var ivLogo: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPercent: TextView
    private lateinit var tvStatus: TextView

    /**
     * Used only in the log line, and incremented at the start of each startSync, so the first run
     * logs 1 and each Retry adds one.
     */
    private var attempt: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the daily gate below returns early, no view or repository is set up and startSync
        // never runs. onDestroy still runs, but it touches only DailySyncPolicy.
        super.onCreate(savedInstanceState)

        // Gate de sincronización diaria
        if (!DailySyncPolicy.onSyncCreated(this)) return

        // Orientación según tipo de dispositivo antes de cargar el layout
        requestedOrientation = if (isTV())
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_sync)

        sessionManager  = SessionManager(this)
        // The repository's XtreamService shares this same SessionManager instance.
        cacheRepository = CacheRepository(this, XtreamService(sessionManager))

        ivLogo     = findViewById(R.id.ivLogo)
        tvAppName  = findViewById(R.id.tvAppName)
        progressBar = findViewById(R.id.progressBar)
        tvPercent  = findViewById(R.id.tvPercent)
        tvStatus   = findViewById(R.id.tvStatus)

        val logoUrl = sessionManager.logoUrl
        val appName = sessionManager.appName

        Log.d("SYNC_DEBUG", "=== SyncActivity iniciado ===")
        Log.d("SYNC_DEBUG", "serverUrl=${sessionManager.getServerUrl()}")
        Log.d("SYNC_DEBUG", "username=${sessionManager.getUsername()}")
        Log.d("SYNC_DEBUG", "isLoggedIn=${sessionManager.isLoggedIn()}")

        tvAppName.text = appName
        // With an empty logoUrl, ivLogo keeps whatever the layout gives it. Otherwise the launcher
        // icon shows until Glide loads the image.
        if (logoUrl.isNotEmpty()) {
            Glide.with(this).load(logoUrl).placeholder(R.mipmap.ic_launcher).into(ivLogo)
        }

        startSync()
    }

    private fun startSync() {
        attempt++
        lifecycleScope.launch {
            try {
                Log.d("SYNC_DEBUG", "Iniciando syncAll... (intento $attempt)")

                // The progress callback is wrapped in runOnUiThread so the views are updated on
                // the main thread wherever syncAll calls it.
                val report = cacheRepository.syncAll { current, total, label ->
                    runOnUiThread {
                        // For example, current 3 and total 8 give 3/8 × 100 = 37.5, which
                        // truncates to 37.
                        val pct = (current.toFloat() / total * 100).toInt()
                        progressBar.progress = pct
                        tvPercent.text = "$pct%"
                        tvStatus.text = label
                    }
                }

                // Se registra el resultado antes de cualquier navegación.
                DailySyncPolicy.noteReport(this@SyncActivity, report.warnings.isEmpty())

                // After syncAll returns, the coroutine is back on lifecycleScope's main
                // dispatcher, so the views are set directly here.
                progressBar.progress = 100
                tvPercent.text = "100%"

                for (w in report.warnings) Log.w("SYNC_DEBUG", w)

                when {
                    // Any content counts as success even with warnings. Only the first warning is
                    // toasted, and all of them were logged above.
                    report.hasAnyContent -> {
                        tvStatus.text = "Listo"
                        if (report.warnings.isNotEmpty()) {
                            Toast.makeText(this@SyncActivity, report.warnings.first(), Toast.LENGTH_LONG).show()
                        }
                        // markSuccess is called only on this path, never on the cached-catalog
                        // fallback in the catch block.
                        DailySyncPolicy.markSuccess(this@SyncActivity)
                        goToMain()
                    }
                    // Sin contenido: se ofrece reintentar con una explicación.
                    else -> {
                        showRetryDialog(buildEmptyMessage(report))
                    }
                }
            } catch (e: Exception) {
                // CancellationException debe propagarse (cooperación con coroutines).
                if (e is CancellationException) throw e

                // When syncAll throws, noteReport above is skipped, so this run records no report.
                Log.e("SYNC_DEBUG", "syncAll FALLÓ: ${e.message}", e)

                // Si todo falla, puede que igual haya caché previo de un sync anterior.
                val hasCache = withContext(Dispatchers.IO) {
                    // The cache check runs on the IO dispatcher, off the main thread.
                    !cacheRepository.isCacheEmpty()
                }

                if (hasCache) {
                    Toast.makeText(
                        this@SyncActivity,
                        "No se pudo actualizar. Mostrando el catálogo guardado.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Stale cached content is still enough to leave this screen.
                    goToMain()
                } else {
                    showRetryDialog(
                        "No se pudo descargar el contenido.\n\n${e.message ?: "Error desconocido"}"
                    )
                }
            }
        }
    }

    private fun buildEmptyMessage(report: SyncReport): String {
        // allFailed picks the connection message. Otherwise every warning is listed, one per line.
        return if (report.allFailed) {
            "No se pudo conectar con el servidor.\n\n" +
                    "Verifica tu conexión a internet e intenta de nuevo."
        } else {
            "El servidor no devolvió contenido.\n\n" +
                    report.warnings.joinToString("\n")
        }
    }

    private fun showRetryDialog(message: String) {
        // Showing a dialog for a finishing or destroyed activity can throw a window token error,
        // so the dialog is skipped then.
        if (isDestroyed || isFinishing) return
        tvStatus.text = "Sin contenido"
        // The dialog cannot be dismissed without a choice, so the user must either retry or log
        // out.
        AlertDialog.Builder(this, R.style.DarkDialogTheme)
            .setTitle("No se pudo cargar el contenido")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Reintentar") { d, _ ->
                d.dismiss()
                // The progress UI is reset before startSync, which adds one to attempt.
                progressBar.progress = 0
                tvPercent.text = "0%"
                tvStatus.text = "Reintentando..."
                startSync()
            }
            .setNegativeButton("Cerrar sesión") { _, _ ->
                lifecycleScope.launch {
                    // The logout notice is sent while sessionManager still holds the session,
                    // which clearSession wipes next. finishAffinity then closes every activity in
                    // the task.
                    DeviceLogoutNotifier.notify(sessionManager)
                    sessionManager.clearSession()
                    cacheRepository.clearAll()
                    finishAffinity()
                }
            }
            .show()
    }

    private fun goToMain() {
        // This guard stops a second navigation once the activity is already finishing.
        if (isFinishing || isDestroyed) return
        DailySyncPolicy.onSyncLeaving(this)
        // This uses the same TV check as the orientation choice in onCreate.
        val dest = if (isTV()) TvProfilesActivity::class.java else ProfilesActivity::class.java
        startActivity(Intent(this, dest))
        finish()
    }

    /** Indica si el dispositivo es un TV. */
    private fun isTV(): Boolean = DeviceManager.isTv(this)

    override fun onDestroy() {
        // This runs even when onCreate returned at the daily gate.
        DailySyncPolicy.onSyncDestroyed(this)
        super.onDestroy()
    }
}
