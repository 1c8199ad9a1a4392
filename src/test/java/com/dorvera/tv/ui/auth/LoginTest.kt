/*
 * Runs the app from its launcher entry through LoginActivity and onward, under Robolectric with
 * the stub backend. Each screen is built from the intent the previous one started, read through
 * StubBackend.started. This way the tests follow the real chain: splash, login, splash again with
 * a session, sync, then the phone or TV profile picker. One test checks the session watchdog,
 * which sends a device logged out on the panel back to login with a cleared task.
 */
package com.dorvera.tv.ui.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.ui.tv.TvProfilesActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.SessionGuard
import com.dorvera.tv.utils.SessionManager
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

/** LoginActivity as the launcher reaches it (phone and TV layouts, the password eye, refusals), and the session watchdog that sends back to it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StubBackend.reset()

    /**
     * Builds the activity the intent names, passing the intent on, and runs create, start and
     * resume.
     */
    private fun start(i: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    /**
     * Uses the app's launch intent, so the entry activity is the one the manifest declares.
     */
    private fun launcher(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, user: String, pass: String) {
        a.findViewById<EditText>(R.id.etUsername).setText(user)
        a.findViewById<EditText>(R.id.etPassword).setText(pass)
    }

    @Test fun seededAccountLogsInThroughLoginActivityAndReachesTheCatalogueSync() {
        val splash = launcher()
        val login = start(StubBackend.started())
        assertTrue(splash.isFinishing)
        assertTrue(login is LoginActivity)
        assertEquals("Dorvera TV Prueba", text(login, R.id.tvAppName))

        type(login, "demo", "demo1234")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // A good login starts SplashActivity again rather than the next screen; the splash then
        // routes with a session present.
        val restart = StubBackend.started()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertTrue(login.isFinishing)
        assertEquals("demo", SessionManager(app).getUsername())

        start(restart)
        val sync = start(StubBackend.started())
        assertTrue(sync is SyncActivity)
        // The full catalogue sync can take a while, hence up to 20 s before the picker must have
        // started.
        assertEquals(ProfilesActivity::class.java.name, StubBackend.started(20_000).component?.className)
        assertEquals("Listo", text(sync, R.id.tvStatus))
        assertEquals("100%", text(sync, R.id.tvPercent))
        // After a finished sync, the daily policy no longer asks for another.
        assertFalse(DailySyncPolicy.shouldSync(app))
    }

    @Test fun emptyFieldsAndAWrongPasswordShowTheErrorAndStay() {
        val login = start(Intent(app, LoginActivity::class.java))
        val error = login.findViewById<TextView>(R.id.tvError)
        // Two spaces count as empty, so the user name is trimmed before the check.
        type(login, "  ", "demo1234")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Ingresa tu usuario y contraseña", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)

        type(login, "demo", "mala")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The refusal comes back asynchronously, so the error text is awaited before asserting.
        StubBackend.settle(5000) { error.text.toString() == "Usuario o contraseña incorrectos" }
        assertEquals("Usuario o contraseña incorrectos", error.text.toString())
        // The button is usable again after the refusal, so the user can retry.
        assertTrue(login.findViewById<View>(R.id.btnLogin).isEnabled)
        assertFalse(login.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test fun onTvTheEyeShowsThePasswordAndDoneLogsInThroughToTheTvProfiles() {
        // TV mode is set before the launcher runs, so the splash already sees a television and the
        // TV layouts are inflated.
        StubBackend.tvMode()
        launcher()
        val login = start(StubBackend.started())
        assertTrue(login is LoginActivity)
        // This text is shown only by the TV layout; the phone error text spells the same prompt
        // differently.
        assertTrue(login.window.decorView.findViewsWithText("Ingresá tu usuario y contraseña"))
        val password = login.findViewById<EditText>(R.id.etPassword)
        val eye = login.findViewById<View>(R.id.btnTogglePassword)
        eye.performClick()
        // 145 is the text class plus the visible-password variation and 129 is the text class plus
        // the password variation, so the eye toggles between them.
        assertEquals(145, password.inputType)
        eye.performClick()
        assertEquals(129, password.inputType)

        type(login, "demo", "demo1234")
        // The IME done action on the password field logs in just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        start(StubBackend.started())                      // SplashActivity again, now with a session
        start(StubBackend.started())                      // SyncActivity
        assertEquals(TvProfilesActivity::class.java.name, StubBackend.started(20_000).component?.className)
    }

    @Test fun aDeviceLoggedOutOnThePanelIsSentBackToLoginByTheSessionWatchdog() {
        val sm = StubBackend.signIn(sync = false, synced = false)
        // Logging this token out through the admin route makes the server refuse it from then on.
        assertEquals(200, StubBackend.admin("logout_device", """{"token":"${sm.getToken()}"}"""))
        // MainActivity starts the watchdog in onCreate, before its profile gate sends it to the picker;
        // the watchdog checks the session at once, then every 45-75 s.
        Robolectric.buildActivity(MainActivity::class.java).create()
        // Only create ran, so the profile gate's start is the first one queued and the watchdog's
        // start comes after it.
        assertEquals(ProfilesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        val back = StubBackend.started()
        assertEquals(LoginActivity::class.java.name, back.component?.className)
        // Masking the flags requires both NEW_TASK and CLEAR_TASK to be set, whatever else is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, back.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertFalse(sm.isLoggedIn())
        assertTrue(RetrofitClient.token.isNullOrEmpty())
        // The watchdog stops itself after sending the device back.
        assertFalse(SessionGuard.running)
    }

    /**
     * Uses the framework search, which for text views matches text containing t and ignores case;
     * returns true when anything matched.
     */
    private fun View.findViewsWithText(t: String): Boolean {
        val out = ArrayList<View>(); findViewsWithText(out, t, View.FIND_VIEWS_WITH_TEXT); return out.isNotEmpty()
    }
}
