/*
 * Checks where a launcher start leads: SplashActivity picks the profile screen, the TV profile
 * screen, SyncActivity or LoginActivity from the stored session, today's sync mark and the cached
 * catalogue. When the panel config set through StubBackend.admin asks for it, StartupFlow first
 * detours to UpdateActivity or IntroActivity. Each test prepares state, calls launch() and asserts
 * on the class of the Intent StubBackend.started() reports, starting that intent itself when it
 * needs to go further. The update and intro tests then drive the started screen and wait with
 * StubBackend.settle for its download work.
 */
package com.dorvera.tv.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.ui.tv.TvProfilesActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** SplashActivity's routing from the launcher, and StartupFlow's detours to UpdateActivity and IntroActivity. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * A getter, so each access reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StubBackend.reset()

    /** Logs in as LoginActivity does and downloads the catalogue as SyncActivity does; returns the cache. */
    private fun loginAndSync(): CacheRepository = CacheRepository(app, XtreamService(StubBackend.signIn(synced = false)))

    /**
     * Returns the controller rather than the activity, so a test can still destroy the activity at
     * its end; the class comes from the intent's component.
     */
    private fun controller(i: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
    }

    private fun start(i: Intent): Activity = controller(i).get()

    /** What the launcher icon starts leads to. */
    private fun launch(): Intent {
        // getLaunchIntentForPackage resolves the launcher entry point from the manifest, so this
        // starts exactly what the icon starts; the !! stops the test if none is declared.
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return StubBackend.started()
    }

    /**
     * Asserting the 200 makes a rejected config stop the test here rather than surface later as a
     * wrong route.
     */
    private fun setConfig(json: String) = assertEquals(200, StubBackend.admin("config", json))

    /**
     * In the update tests this is the offer dialog UpdateActivity shows on creation.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun aSessionSyncedTodayWithItsCatalogueGoesStraightToTheProfiles() {
        loginAndSync()
        // With a catalogue cached and today's sync marked, nothing forces a sync.
        DailySyncPolicy.markSuccess(app)
        assertEquals(ProfilesActivity::class.java.name, launch().component?.className)
    }

    @Test fun aTvBoxWithoutLeanbackOrATouchscreenGetsTheTvProfiles() {
        loginAndSync()
        DailySyncPolicy.markSuccess(app)
        // Without the touchscreen feature the device counts as a TV box, so the TV profile screen
        // is chosen over ProfilesActivity.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertEquals(TvProfilesActivity::class.java.name, launch().component?.className)
    }

    @Test fun aCatalogueNotSyncedTodayOrAnEmptyOneIsSyncedFirst() {
        val cache = loginAndSync()
        // A fresh login has no sync mark for today, so the start syncs first.
        assertEquals(SyncActivity::class.java.name, launch().component?.className)

        DailySyncPolicy.markSuccess(app)
        // Even with today's mark in place, an emptied cache sends the start back to sync.
        runBlocking { cache.clearAll() }
        assertEquals(SyncActivity::class.java.name, launch().component?.className)
    }

    @Test fun aSessionTheServerCallsExpiredGoesBackToLogin() {
        // demo's token that ran out yesterday: the backend answers 401 to validate.
        runBlocking { SessionManager(app).saveSession("seed-expired-token", "demo", "http://iptv.example:8880", "1", null, "Active") }
        // The session is present locally, so the route back to login comes from the server's 401,
        // not from the stored data.
        assertTrue(SessionManager(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, launch().component?.className)
    }

    @Test fun anUpdateOfferIsDownloadedButTheSignatureCheckRefusesItThenItCanBeSkipped() {
        // latest_version_code 2 is above the installed versionCode 1, while min_version_code 1 is
        // not, so the offer is optional and force stays false.
        setConfig("""{"update":{"latest_version_code":2,"min_version_code":1,"latest_version_name":"3.1.0","force":false,"release_notes":"Mejoras"}}""")
        val offer = launch()
        assertEquals(UpdateActivity::class.java.name, offer.component?.className)
        // No session is stored, so the flow would continue to LoginActivity; next_class carries
        // that destination through the offer.
        assertEquals(LoginActivity::class.java.name, offer.getStringExtra("next_class"))
        assertFalse(offer.getBooleanExtra("force", true))
        val c = controller(offer)
        val a = c.get()
        assertEquals("Descargar e instalar", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        val refused = "La descarga no coincide con la versión oficial. Vuelve a intentarlo."
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for either outcome: the signature refusal, or the broken-off download described
        // below.
        assertTrue(StubBackend.settle(30_000) { text(a, R.id.tvStatus).let { it == refused || it.startsWith("La descarga se interrumpió") } })
        if (text(a, R.id.tvStatus) != refused) {
            // Robolectric's DownloadManager hands out id 0 to the first request, which the flow takes for a
            // missing task: it says the download broke off and offers it again, as on a device; try again.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(StubBackend.settle(30_000) { text(a, R.id.tvStatus) == refused })
        }
        // A null next activity shows that no install intent was started after the refusal.
        assertNull("nothing is handed to the installer", shadowOf(app).nextStartedActivity)
        // The offer stays up, so the user can still retry or skip.
        assertTrue(dialog().isShowing)

        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // "Omitir por ahora"
        // Skipping starts the next_class destination and finishes the offer; destroy then tears
        // the activity down.
        assertEquals(LoginActivity::class.java.name, StubBackend.started().component?.className)
        assertTrue(a.isFinishing)
        c.destroy()
    }

    @Test fun aRequiredUpdateHasNoSkipAndBackDoesNotLeave() {
        // The installed versionCode 1 is below the offer's minimum.
        setConfig("""{"update":{"latest_version_code":3,"min_version_code":2,"latest_version_name":"3.2.0","force":false}}""")
        // min_version_code 2 is above the installed 1, so the offer arrives forced even though the
        // config says force false.
        val offer = launch()
        assertEquals(UpdateActivity::class.java.name, offer.component?.className)
        assertTrue(offer.getBooleanExtra("force", false))
        val c = controller(offer)
        // A forced offer hides its skip button.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // Back is swallowed: the activity keeps running and nothing else is started.
        c.get().onBackPressed()
        assertFalse(c.get().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        c.destroy()
    }

    @Test fun anIntroThatCannotBeDownloadedPlaysTheBundledOneThenGoesOn() {
        setConfig("""{"app":{"intro_enabled":true,"intro_vertical_url":"https://media-host.example/intro/vertical.mp4","intro_horizontal_url":"https://media-host.example/intro/horizontal.mp4"}}""")
        val intent = launch()
        assertEquals(IntroActivity::class.java.name, intent.component?.className)
        // In this configuration the vertical URL is the one handed to IntroActivity.
        assertEquals("https://media-host.example/intro/vertical.mp4", intent.getStringExtra("intro_url"))
        val intro = start(intent)
        // The VideoView is the first child of the content view's first child; a different layout
        // makes these casts throw.
        val video = (intro.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as VideoView
        val fallback = File(intro.filesDir, "intro-default-mobile.mp4")
        // Waits until the activity has given the video a URI, which it does only after settling on
        // a source.
        assertTrue(StubBackend.settle(8000) { shadowOf(video).videoURIString != null })
        assertEquals(android.net.Uri.fromFile(fallback).toString(), shadowOf(video).videoURIString)
        // The fallback file must be a full copy of the bundled asset, compared here by byte
        // length.
        assertEquals(app.assets.open("intro-default-mobile.mp4").use { it.readBytes().size }.toLong(), fallback.length())

        // Robolectric does not play video, so the completion listener is fired by hand to end the
        // intro.
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertTrue(intro.isFinishing)
        var next = StubBackend.started()
        if (next.component?.className == SplashActivity::class.java.name) {
            // The panel preloader that SplashActivity starts first may already have stored the intro
            // settings, so the splash played it as its cached intro and now starts again, marked done.
            assertTrue(next.getBooleanExtra("intro_completed", false))
            start(next)
            next = StubBackend.started()
        }
        // No session is stored, so the intro ends at LoginActivity.
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
