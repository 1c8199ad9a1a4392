/*
 * Decides which screen follows app launch and keeps the system splash visible until that choice is
 * made. After a cached intro is tried, a coroutine makes sure a device id is stored, loads config,
 * checks login and validates the saved token with the backend. The result routes to login, to
 * sync, or to a profile picker picked by TV detection. When the intro launches, onCreate returns
 * before any session state exists.
 */
package com.dorvera.tv.ui.auth

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.Offline356
import com.dorvera.tv.utils.SessionManager
import com.dorvera.tv.utils.StartupFlow
import com.dorvera.tv.utils.StartupPreloader
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var repository: AppRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash API requires installSplashScreen to run before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Panel config, announcements and recommendations are fetched in the background while
        // start-up runs (StartupFlow, ClassicHome358, SeasonalTheme360 read what it stores).
        StartupPreloader.start(this)
        
        // Lock orientation: landscape on TV, portrait otherwise
        requestedOrientation = if (isTV()) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Hand off to the cached intro if one could be launched.
        if (tryLaunchCachedIntro()) {
            // On this path sessionManager, repository and the keep-on-screen condition are never
            // set, so nothing below may run.
            return
        }
        
        sessionManager = SessionManager(this)
        repository = AppRepository(sessionManager)
        
        // The splash stays up while this lambda returns true; each branch of the coroutine sets
        // isReady before navigating, so the splash is dismissed on every outcome.
        var isReady = false
        splashScreen.setKeepOnScreenCondition { !isReady }

        // Log UI Mode for TV detection
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val currentModeType = uiModeManager.currentModeType
        Log.d("SPLASH", "UI Mode: $currentModeType, isTV: ${currentModeType == Configuration.UI_MODE_TYPE_TELEVISION}")

        lifecycleScope.launch {
            // 0. Identity - Ensure we have a device_id
            if (sessionManager.getDeviceId().isNullOrEmpty()) {
                val newId = DeviceManager.getDeviceId(this@SplashActivity)
                sessionManager.saveDeviceId(newId)
            }

            // 1. Config
            repository.getConfig()
            
            // 2. Auth Check
            if (!sessionManager.isLoggedIn()) {
                isReady = true
                goToLogin()
                return@launch
            }
            
            // 3. Validate Token with Backend
            val token = sessionManager.getToken()!!
            com.dorvera.tv.data.api.RetrofitClient.setToken(token)
            
            val validationResult = repository.validateToken()
            
            // Let Offline356 inspect the validation result
            Offline356.validation(this@SplashActivity, validationResult)

            // Success with data.success true goes to the cache check, and Success with false goes
            // to login. Error with code "EXPIRED" goes to login, while any other error code still
            // goes to the cache check. Any other Result type goes to login.
            when (validationResult) {
                is com.dorvera.tv.data.repository.Result.Success -> {
                    isReady = true
                    if (validationResult.data.success) {
                        checkCacheAndNavigate()
                    } else {
                        goToLogin()
                    }
                }
                is com.dorvera.tv.data.repository.Result.Error -> {
                    isReady = true
                    if (validationResult.code == "EXPIRED") {
                        goToLogin()
                    } else {
                        // Other errors still proceed to the cache check
                        checkCacheAndNavigate()
                    }
                }
                else -> {
                    isReady = true
                    goToLogin()
                }
            }
        }
    }

    /**
     * The daily policy is checked first, so a sync can happen even when the cache already holds
     * data; only when no sync is due does an empty cache force one.
     */
    private suspend fun checkCacheAndNavigate() {
        // Rule 1: If the daily sync policy asks for it, go to Sync
        if (DailySyncPolicy.shouldSync(this)) {
            goToSync()
            return
        }

        // Rule 2: If no cache, force sync
        val xtreamService = XtreamService(sessionManager)
        val cacheRepo = CacheRepository(this, xtreamService)
        val isEmpty = cacheRepo.isCacheEmpty()
        
        if (isEmpty) {
            goToSync()
        } else {
            goToMain()
        }
    }

    private fun goToSync() {
        startActivity(Intent(this, com.dorvera.tv.ui.sync.SyncActivity::class.java))
        // finish() removes the splash from the back stack, so Back does not return to it.
        finish()
    }

    private fun goToMain() {
        val isTv = isTV()
        Log.d("SPLASH", "goToMain — isTV=$isTv")
        
        // On TV the next screen is TvProfilesActivity, otherwise ProfilesActivity; StartupFlow
        // also receives the same flag.
        val nextIntent = if (isTv) {
            // SplashTV -> ProfilesTV
            StartupFlow.createIntent(this, com.dorvera.tv.ui.tv.TvProfilesActivity::class.java, isTv)
        } else {
            // SplashMobile -> ProfilesMobile
            StartupFlow.createIntent(this, ProfilesActivity::class.java, isTv)
        }
        
        startActivity(nextIntent)
        finish()
    }

    private fun goToLogin() {
        // Try the multi-playlist fallback before showing the login screen
        if (::sessionManager.isInitialized && com.dorvera.tv.utils.MultiPlaylistHelper.checkAndFallback(this, sessionManager)) {
            goToSync()
            return
        }

        val nextIntent = StartupFlow.createIntent(this, LoginActivity::class.java, isTV())
        startActivity(nextIntent)
        finish()
    }

    private fun isTV(): Boolean = DeviceManager.isTv(this)

    private fun tryLaunchCachedIntro(): Boolean {
        // Returns true only when the intro was launched, which makes onCreate skip all further
        // setup.
        return IntroActivity.launchCachedIntro(this, isTV())
    }
}
