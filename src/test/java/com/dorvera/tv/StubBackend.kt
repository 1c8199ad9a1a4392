package com.dorvera.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import com.dorvera.tv.utils.PlaylistCatalogStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the tests share: the stub server's admin routes, TV mode, and letting background work finish. */
object StubBackend {
    /** POSTs a JSON body to https://api-host.example/api/admin/<route>; returns the status code. */
    fun admin(route: String, json: String = "{}"): Int {
        val c = URL("https://api-host.example/api/admin/$route").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    /**
     * Puts the stub back to its seed, so that a test starts from the same state. PlaylistCatalogStore keeps
     * each account's Room database open for the life of the process, while each Robolectric test is a new
     * application with new files: the ones an earlier test opened are closed and forgotten too.
     */
    fun reset() {
        check(admin("reset") == 200)
        val f = PlaylistCatalogStore::class.java.getDeclaredField("DATABASES").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val open = f.get(null) as MutableMap<String, Any>
        synchronized(PlaylistCatalogStore::class.java) {
            open.values.forEach { runCatching { it.javaClass.getMethod("close").invoke(it) } }
            open.clear()
        }
    }

    /** The configuration the code checks for a television: ui mode type television. */
    fun tvMode() {
        RuntimeEnvironment.setQualifiers("+land-television")
        val ui = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /** Runs the main looper while background threads work, until [done] holds or [millis] pass. */
    fun settle(millis: Long = 4000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
