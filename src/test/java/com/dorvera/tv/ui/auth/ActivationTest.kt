/*
 * Drives ActivationActivity from the login screen's link under Robolectric, with the stub backend
 * standing in for the panel. activation() gets the screen as far as a shown code. The tests then
 * advance the paused main clock to fire the polling and countdown timers, and use settle for the
 * network replies. One test activates the code and follows the hand-off to the sync screen; the
 * other lets the code expire and asks for a fresh one.
 */
package com.dorvera.tv.ui.auth

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** ActivationActivity as the login screen's "Activar con código" opens it: code, countdown, polling, device id. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StubBackend.reset()

    /**
     * Builds whatever activity the intent names, passing the intent in; setup runs create, start
     * and resume.
     */
    private fun start(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The login screen's "Activar con código" link, then the code the activation screen got from the backend. */
    private fun activation(): Activity {
        val login = start(Intent(app, LoginActivity::class.java))
        login.findViewById<View>(R.id.btnActivate).performClick()
        // started() pops the intent the click queued, and the next screen is built from it.
        val a = start(StubBackend.started())
        assertTrue(a is ActivationActivity)
        // Waits up to 5 s for a six-character code of capitals and digits.
        assertTrue(StubBackend.settle(5000) { text(a, R.id.tvCode).matches(Regex("[A-Z0-9]{6}")) })
        assertEquals("Esperando activación desde el panel...", text(a, R.id.tvStatus))
        return a
    }

    /** Lets the 5-second polling delay pass on the main clock, then waits for the check the backend answers. */
    private fun poll(millis: Long = 5000, until: () -> Boolean): Boolean {
        // The main clock is paused, so the 5-second delay passes only when advanced by hand; the
        // check's network reply then needs real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return StubBackend.settle(millis, until)
    }

    @Test fun aCodeActivatedOnThePanelLogsInAndGoesToTheSync() {
        val a = activation()
        val deviceId = DeviceManager.getDeviceId(app)
        assertEquals(deviceId, text(a, R.id.tvMacAddress))
        a.findViewById<View>(R.id.btnCopyMac).performClick()
        // The copy button puts the same id on the system clipboard.
        assertEquals(deviceId, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Dirección MAC copiada", ShadowToast.getTextOfLatestToast())

        // A predicate that is never true just spends the full second, giving a pending check time
        // to answer.
        poll(1000) { false }                                              // still pending: nothing happens
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(SessionManager(app).isLoggedIn())
        // Only the code and the username are sent here, and the session below still comes out with
        // that username.
        assertEquals(200, StubBackend.admin("activate", """{"code":"${text(a, R.id.tvCode)}","username":"demo"}"""))
        assertTrue(poll { text(a, R.id.tvStatus) == "¡Activado correctamente!" })
        // Advancing the clock lets a delayed start of the sync screen run after the success text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(SyncActivity::class.java.name, StubBackend.started().component?.className)
        assertTrue(a.isFinishing)
        assertEquals("demo", SessionManager(app).getUsername())
    }

    @Test fun aCodeThatTimesOutStopsPollingAndOffersANewOne() {
        val a = activation()
        val old = text(a, R.id.tvCode)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnRefresh).visibility)
        // Ten minutes of main-clock time, in one call, runs the countdown to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        StubBackend.settle(500)
        assertEquals("00:00", text(a, R.id.tvTimer))
        assertEquals("Código expirado. Genera uno nuevo.", text(a, R.id.tvStatus))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnRefresh).visibility)

        // Activated on the panel after the screen gave up: the screen no longer asks.
        StubBackend.admin("activate", """{"code":"$old","username":"demo"}""")
        poll(1000) { false }
        assertNull(shadowOf(app).nextStartedActivity)

        a.findViewById<View>(R.id.btnRefresh).performClick()
        // The new code must differ from the old one, so a reused code would not pass.
        assertTrue(StubBackend.settle(5000) { text(a, R.id.tvCode).matches(Regex("[A-Z0-9]{6}")) && text(a, R.id.tvCode) != old })
        assertNotEquals(old, text(a, R.id.tvCode))
        assertEquals("Esperando activación desde el panel...", text(a, R.id.tvStatus))
    }
}
