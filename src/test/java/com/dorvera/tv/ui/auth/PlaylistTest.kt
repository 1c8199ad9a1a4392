/*
 * Drives the two-list feature end to end under Robolectric: a first login, the account tab's add
 * row opening LoginActivity for a second list, switching between the saved slots and deleting one,
 * and a launch whose active session was logged out on the panel. Tests never follow navigation on
 * their own; they read the next Intent from StubBackend.started() and start it themselves with
 * start(). Slot, session and parental state live in MultiPlaylistHelper, SessionManager and
 * ParentalGuard, all read back through the shared application. setUp resets StubBackend before
 * every test, so no slot or session carries over between tests.
 */
package com.dorvera.tv.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.DailySyncPolicy
import com.dorvera.tv.utils.MultiPlaylistHelper
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The second playlist from the phone account tab (AccountExtraHelper, MultiPlaylistHelper, Playlist357) and the start-up fallback to it. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    /**
     * A getter rather than a stored value, so every access reads the application Robolectric set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StubBackend.reset()

    /**
     * Builds whatever activity the intent names, taking the class from its component, so an intent
     * captured from StubBackend.started() runs as is. setup() takes the activity through create,
     * start and resume, and an intent without a component stops at the !!.
     */
    private fun start(i: Intent): Activity {
        // Class.forName yields a Class of unknown type, while buildActivity needs a Class of an
        // Activity, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    /** Types the account into [login] and submits it. */
    private fun logIn(login: Activity, user: String, pass: String) {
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText(pass)
        // The click runs LoginActivity's submit handler, which reads both fields, so they must be
        // filled before it.
        login.findViewById<View>(R.id.btnLogin).performClick()
    }

    /** MainActivity's account tab, in the state the sync and the profile picker leave. */
    private fun accountTab(): View {
        // Marking today's sync done and a profile as chosen lets MainActivity open straight to its
        // tabs instead of sending the start to sync or profile selection.
        DailySyncPolicy.markSuccess(app)
        ProfileRuntimeState.markChosen(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives MainActivity's start-up work time to finish before the tab is switched.
        StubBackend.settle(1000)
        a.findViewById<View>(R.id.tabAccount).performClick()
        // The logout button exists only once the account tab is built, so its presence signals
        // that the saved-list rows are there too.
        assertTrue(StubBackend.settle(2000) { a.findViewById<View>(R.id.btnLogout) != null })
        return a.findViewById(R.id.contentFrame)
    }

    /** The row AccountExtraHelper built with this label (the label itself is not clickable, its row is). */
    private fun row(root: View, label: String): View {
        val out = ArrayList<View>()
        root.findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT)
        // findViewsWithText matches by case-insensitive containment, so "Lista 1: demo" would also
        // find "Lista 1: demo (en uso)". Requiring exactly one hit keeps the click on the intended
        // row.
        assertEquals("rows labelled $label", 1, out.size)
        return out[0].parent as View
    }

    private fun has(root: View, label: String): Boolean {
        // Uses the same containment match, so a label counts as present inside any longer text
        // that includes it.
        val out = ArrayList<View>(); root.findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT); return out.isNotEmpty()
    }

    /**
     * Returns the newest dialog and checks that it is still showing, so after press() it is the
     * follow-up dialog that comes back.
     */
    private fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    /** A dialog button's listener runs from the main looper's queue, so let it run. */
    private fun press(which: Int) { dialog().getButton(which).performClick(); StubBackend.settle(300) }

    @Test fun aSecondListIsAddedThroughLoginSwitchedToAndDeletedWithItsOwnParentalSettings() {
        val first = start(Intent(app, LoginActivity::class.java))
        logIn(first, "demo", "demo1234")
        assertEquals(SplashActivity::class.java.name, StubBackend.started().component?.className)
        // This turns parental control off for demo alone, so the later switch back can show that
        // each slot keeps its own setting.
        ParentalGuard.setParentalEnabled(app, false)

        row(accountTab(), "Agregar segunda lista").performClick()
        val add = StubBackend.started()
        assertEquals(LoginActivity::class.java.name, add.component?.className)
        // This extra is what makes LoginActivity store the new account as a second slot instead of
        // replacing the session.
        assertTrue(add.getBooleanExtra("is_second_playlist", false))
        logIn(start(add), "segunda", "segunda123")
        val restart = StubBackend.started()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        // CLEAR_TASK drops the old task, account tab included, so the app restarts from the splash
        // on the new session.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("demo", MultiPlaylistHelper.getSlot(app, 1).username)
        assertEquals("segunda", MultiPlaylistHelper.getSlot(app, 2).username)
        // Slot 1 keeps demo, and the slot just added becomes the active one.
        assertEquals(2, MultiPlaylistHelper.getActiveSlot(app))
        assertEquals("segunda", SessionManager(app).getUsername())
        assertTrue("a new account starts with parental control on", ParentalGuard.isParentalEnabled(app))

        val tab = accountTab()
        assertTrue(has(tab, "Lista 2: segunda (en uso)"))
        row(tab, "Lista 1: demo").performClick()
        // Confirming the switch restores slot 1's session together with the parental setting demo
        // had before the second login, which was off.
        press(DialogInterface.BUTTON_POSITIVE)                                 // "Cambiar"
        assertEquals(SplashActivity::class.java.name, StubBackend.started().component?.className)
        assertEquals(1, MultiPlaylistHelper.getActiveSlot(app))
        assertEquals("demo", SessionManager(app).getUsername())
        assertFalse("demo's own setting comes back", ParentalGuard.isParentalEnabled(app))

        val again = accountTab()
        row(again, "Lista 2: segunda").performClick()
        // The neutral button leads to a second dialog asking to confirm removal, whose message is
        // checked before it is accepted.
        press(DialogInterface.BUTTON_NEUTRAL)                                  // "Eliminar"
        assertEquals("Se quitará esta lista del dispositivo.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)                                 // confirm
        assertEquals("Lista eliminada.", ShadowToast.getTextOfLatestToast())
        // Only slot 2 is cleared; demo's session stays active, and the same tab rebuilds in place,
        // which is why again.rootView already shows the new rows.
        assertFalse(MultiPlaylistHelper.getSlot(app, 2).isConfigured)
        assertEquals("demo", SessionManager(app).getUsername())
        assertTrue(has(again.rootView, "Lista 1: demo (en uso)"))
        assertTrue(has(again.rootView, "Agregar segunda lista"))
    }

    @Test fun aSessionLoggedOutOnThePanelFallsBackToTheOtherSavedList() {
        // Signs in without syncing, leaving each account's session in SessionManager for
        // saveSlotFromSession to copy into a slot.
        fun login(user: String, pass: String) = StubBackend.signIn(user, pass, sync = false, synced = false)
        login("segunda", "segunda123")
        MultiPlaylistHelper.saveSlotFromSession(app, 2)
        // Kept so the fallback can be checked to restore slot 2's own token rather than a fresh
        // one.
        val segundaToken = SessionManager(app).getToken()
        login("demo", "demo1234")
        MultiPlaylistHelper.saveSlotFromSession(app, 1)
        MultiPlaylistHelper.setActiveSlot(app, 1)
        // logout_device ends demo's session on the panel; 200 confirms the panel accepted it
        // before the launch.
        assertEquals(200, StubBackend.admin("logout_device", """{"token":"${SessionManager(app).getToken()}"}"""))

        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Slot 1's session is refused at start-up, so the start moves to slot 2, whose catalogue
        // was never synced, and goes to sync.
        assertEquals(SyncActivity::class.java.name, StubBackend.started().component?.className)
        assertEquals(2, MultiPlaylistHelper.getActiveSlot(app))
        assertEquals("segunda", SessionManager(app).getUsername())
        assertEquals(segundaToken, RetrofitClient.token)
    }
}
