/*
 * Robolectric tests of how SyncActivity handles a failed or duplicate sync. setUp signs demo in
 * without syncing, so the screen begins the download itself. The tests make it fail by changing
 * demo's password on the panel through StubBackend.admin, which makes the server refuse the stored
 * credentials; setting the password back to demo1234 lets a retry succeed. Each test builds
 * SyncActivity and then checks one or more of these: the retry dialog, the status text, the next
 * started activity, and DailySyncPolicy.shouldSync. shouldSync stays true after a failure with no
 * catalogue and becomes false after a finished sync or a failure that keeps an earlier catalogue.
 */
package com.dorvera.tv.ui.sync

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** SyncActivity as SplashActivity starts it: what the screen does when the IPTV server gives nothing or fails. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StubBackend.reset()
        StubBackend.signIn(sync = false, synced = false)
    }

    /** The IPTV server refuses the stored credentials once demo's password is changed on the panel. */
    private fun setPassword(pass: String) = assertEquals(200, StubBackend.admin("account", """{"username":"demo","password":"$pass"}"""))

    private fun sync(): Activity = Robolectric.buildActivity(SyncActivity::class.java, Intent(app, SyncActivity::class.java)).setup().get()

    /**
     * The 15 s default leaves room for the sync attempt, which is slower than a screen load.
     */
    private fun started(millis: Long = 15_000): Intent? {
        var i: Intent? = null
        StubBackend.settle(millis) { i = shadowOf(app).nextStartedActivity; i != null }
        return i
    }

    private fun retryDialog(): AlertDialog {
        // The cast is to the framework AlertDialog imported here. The as? makes any other kind of
        // dialog count as not yet shown, so the wait goes on.
        assertTrue(StubBackend.settle(15_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! fails if the dialog has no standard message view.
     */
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun withNothingFromTheServerItOffersARetryThatSyncsAgain() {
        setPassword("cambiada")
        val a = sync()
        val d = retryDialog()
        assertTrue(message(d).startsWith("No se pudo conectar con el servidor."))
        // Reads the colour of the window's background drawable; the cast fails if that background
        // is not a GradientDrawable.
        val panel = (d.window!!.decorView.background as android.graphics.drawable.GradientDrawable).color!!.defaultColor
        assertTrue("a dark panel under the white text", android.graphics.Color.luminance(panel) < 0.2f)
        assertEquals("Sin contenido", text(a, R.id.tvStatus))
        // With no catalogue, the policy still asks for a sync.
        assertTrue(DailySyncPolicy.shouldSync(app))

        // The password is restored before Reintentar, so the retry succeeds.
        setPassword("demo1234")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()          // "Reintentar"
        assertEquals(ProfilesActivity::class.java.name, started()?.component?.className)
        assertEquals("Listo", text(a, R.id.tvStatus))
        assertFalse(DailySyncPolicy.shouldSync(app))
    }

    @Test fun logoutFromTheRetryDialogEndsTheSessionHereAndOnTheServer() {
        setPassword("cambiada")
        val a = sync()
        // The token is read before logout, because logout clears it from the session.
        val token = SessionManager(app).getToken()
        retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // "Cerrar sesión"
        assertTrue(StubBackend.settle(5000) { a.isFinishing })
        assertFalse(SessionManager(app).isLoggedIn())
        // The device was logged out on the panel: its token is refused from now on.
        val validate = java.net.URL("https://api-host.example/api/validate.php").openConnection() as java.net.HttpURLConnection
        validate.setRequestProperty("Authorization", "Bearer $token")
        // The old token, sent as a Bearer header to the validate endpoint, must now get 410.
        assertEquals(410, validate.responseCode)
    }

    @Test fun aFailedDownloadWithACatalogueKeepsItWarnsAndGoesOn() {
        // A first full sync fills the cache, so the later failure has an earlier catalogue to fall
        // back on; progress updates are ignored.
        runBlocking { CacheRepository(app, XtreamService(SessionManager(app))).syncAll { _, _, _ -> } }
        setPassword("cambiada")
        val a = sync()
        assertEquals(ProfilesActivity::class.java.name, started()?.component?.className)
        // The warning only has to end with the kept-catalogue sentence; the text before it is not
        // checked.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Se conservó el catálogo anterior."))
        assertEquals("Listo", text(a, R.id.tvStatus))
        assertFalse(DailySyncPolicy.shouldSync(app))
    }

    @Test fun aSecondSyncOfTheSameAccountClosesItselfWhileTheFirstRuns() {
        // The first activity is only created, so it stays alive with its sync under way when the
        // second is created.
        val first = Robolectric.buildActivity(SyncActivity::class.java).create()
        val second = Robolectric.buildActivity(SyncActivity::class.java).create().get()
        assertFalse(first.get().isFinishing)
        assertTrue(second.isFinishing)
        // The first activity is destroyed so it does not stay running after the test.
        first.destroy()
    }
}
