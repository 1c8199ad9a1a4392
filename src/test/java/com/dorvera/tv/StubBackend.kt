/*
 * A test fixture that drives the stub server through its admin routes and puts the app back to a
 * known state. reset must run first in every test, because it clears statics that outlive a
 * Robolectric application; signIn then builds a session the way the login screen does, and the
 * choose helpers mark a profile as picked. settle is the single wait loop: it advances the paused
 * main looper while real time passes, and started reads launched activities through it.
 */
package com.dorvera.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.content.Intent
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.ui.tv.TvMainActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.PlaylistCatalogStore
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SessionGuard
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the tests share: the stub server's admin routes, a fresh install, signing in, TV mode, and letting background work finish. */
object StubBackend {
    /** POSTs a JSON body to https://api-host.example/api/admin/<route>; returns the status code. */
    fun admin(route: String, json: String = "{}"): Int {
        val c = URL("https://api-host.example/api/admin/$route").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // use closes the body stream; reading responseCode then completes the exchange and waits
        // for the answer.
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    /**
     * Puts the stub back to its seed and the app to a new install, so that a test starts from the same state.
     * Each Robolectric test is a new application with new files, but what the code keeps in statics lives on
     * in the JVM: the session's DataStore, the token, PlaylistCatalogStore's open Room databases, DailySyncPolicy's
     * in-memory day, the chosen-profile flags and the session watchdog. Those are forgotten too.
     */
    fun reset() {
        // check throws IllegalStateException when the stub does not answer 200, so a test fails in
        // setup instead of running against stale data.
        check(admin("reset") == 200)
        val app = RuntimeEnvironment.getApplication()
        runBlocking { SessionManager(app).clearAll() }
        app.getSharedPreferences("playlists_storage", 0).edit().clear().commit()
        RetrofitClient.token = null
        // Each name must be a static MutableMap on DailySyncPolicy; a renamed field throws
        // NoSuchFieldException here, and every test then fails in setup.
        for (name in listOf("MEMORY_DAY", "SUCCEEDED", "NEXT", "FAILURES", "RUNNING"))
            (DailySyncPolicy::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val f = PlaylistCatalogStore::class.java.getDeclaredField("DATABASES").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val open = f.get(null) as MutableMap<String, Any>
        // The map is cleared while holding the class object's monitor, so code that locks the same
        // object never sees it half emptied; runCatching keeps one failing close from leaving the
        // rest open.
        synchronized(PlaylistCatalogStore::class.java) {
            open.values.forEach { runCatching { it.javaClass.getMethod("close").invoke(it) } }
            open.clear()
        }
        // Both home screens keep their chosen-profile flag in a static, so a value left true would
        // carry into the next test.
        MainActivity.profileChosen = false
        TvMainActivity.profileChosen = false
        SessionGuard.running = false
        // A guard started by an earlier test sleeps 45-75 s, then would poll again if a later test set running.
        Thread.getAllStackTraces().keys.filter { it.name == "session-guard" }.forEach { it.interrupt() }
    }

    /** Logs in as the login screen does, sets the UI style, optionally syncs the catalogue and marks today's sync done. */
    fun signIn(user: String = "demo", password: String = "demo1234", style: String = "modern", sync: Boolean = true, synced: Boolean = true): SessionManager {
        val app = RuntimeEnvironment.getApplication()
        val sm = SessionManager(app)
        runBlocking {
            val r = AppRepository(sm).login(user, password, "", DeviceManager.getDeviceId(app), DeviceManager.getDeviceName(), DeviceManager.getDeviceType(app))
            check(r is Result.Success) { "login: $r" }
            sm.setUiStyle(style)
            if (sync) CacheRepository(app, XtreamService(sm)).syncAll { _, _, _ -> }
        }
        // With synced false, DailySyncPolicy stays as reset left it.
        if (synced) DailySyncPolicy.markSuccess(app)
        return sm
    }

    /** Chooses the profile [id] (else the first) in ProfilesActivity, as the user does; returns the intent it starts the home with. */
    fun chooseProfile(id: Int? = null): Intent {
        val app = RuntimeEnvironment.getApplication()
        // Throws if the profiles call fails or if no profile has the id; with id null, the first
        // profile in the server's order is used.
        val profile = runBlocking { (AppRepository(SessionManager(app)).getProfiles() as Result.Success).data.profiles!!.first { id == null || it.id == id } }
        val pa = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        pa.enterWith(profile)
        return shadowOf(pa).nextStartedActivity
    }

    /** What TvProfilesActivity leaves once profile [id] is chosen: the active profile and the chosen marks. */
    fun chooseTvProfile(id: Int = 1, name: String = "Papá") {
        val app = RuntimeEnvironment.getApplication()
        // Writes the same marks the TV picker would, without starting that activity; the defaults
        // are the first profile the stub seeds.
        runBlocking { SessionManager(app).setActiveProfile(id, name, null) }
        ProfileRuntimeState.markChosen(app)
        TvMainActivity.profileChosen = true
    }

    /** The next activity the app starts, waiting for background work up to [millis]. */
    fun started(millis: Long = 10_000): Intent {
        var i: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in i at the
        // moment the predicate sees it.
        settle(millis) { i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; i != null }
        return i ?: throw AssertionError("no activity was started")
    }

    /** The configuration the code checks for a television: ui mode type television. */
    fun tvMode() {
        // The plus sign adds to the current qualifiers; the UiModeManager shadow covers code that
        // asks the system service rather than the resource configuration.
        RuntimeEnvironment.setQualifiers("+land-television")
        val ui = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /** Runs the main looper while background threads work, until [done] holds or [millis] pass. */
    fun settle(millis: Long = 4000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        // Each round advances the paused main clock 50 ms and sleeps 50 ms of real time for
        // background threads; with millis 300 that makes at most six rounds, about 300 ms of
        // looper time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        // One last full idle runs whatever the final round posted before done is asked again.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
