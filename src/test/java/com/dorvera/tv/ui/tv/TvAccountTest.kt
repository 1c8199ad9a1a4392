/*
 * Robolectric tests of the Account tab of TvMainActivity in TV mode. setUp resets the backend and
 * turns on TV mode. Each test signs in before accountTab, which chooses a TV profile, builds
 * TvMainActivity, taps the Account tab and waits until the account views exist. The tests then
 * read the seeded account data, or use the tab's dialogs through latest and confirm, which always
 * act on the most recent dialog. Logout takes one of two paths depending on whether a second saved
 * list is configured.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.auth.LoginActivity
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.MultiPlaylistHelper
import com.dorvera.tv.utils.ParentalGuard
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvAccountTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Resetting and switching to TV mode before each test means every test starts from the seeded
     * accounts on a television configuration.
     */
    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    /** TvMainActivity as the profile picker leaves it, on the Account tab. */
    private fun accountTab(): ActivityController<TvMainActivity> {
        // Leaves a TV profile chosen, as the picker would, so TvMainActivity opens its tabs
        // instead of going back to profile selection.
        StubBackend.chooseTvProfile()
        val c = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        c.get().findViewById<View>(R.id.tvTabAccount).performClick()
        // The tab content is added after the click, so the user name view may be missing at first.
        assertTrue(StubBackend.settle(2000) { c.get().findViewById<View>(R.id.tvAccountUserName) != null })
        // The controller is returned so a test can call get() again after the screen is rebuilt.
        return c
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun latest(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    /**
     * Presses the positive button of the latest AlertDialog, then waits 500 ms for its result.
     */
    private fun confirm() { (latest() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); StubBackend.settle(500) }

    /**
     * The values come from the demo seed: Papá as the profile, expiry 31/12/2030, two allowed
     * connections and the modern style.
     */
    @Test fun showsProfileAccountUserInfoDeviceAndSavedLists() {
        StubBackend.signIn()
        val a = accountTab().get()
        assertEquals("Papá", text(a, R.id.tvAccountProfileName))
        assertEquals("demo", text(a, R.id.tvAccountUserName))
        assertEquals("Servidor Principal", text(a, R.id.tvAccountServerUrl))
        assertEquals(DeviceManager.getDeviceId(a), text(a, R.id.tvAccountMacAddress))
        assertEquals("Moderno", text(a, R.id.tvUiStyleValue))
        // The account status is fetched after the tab opens, hence the wait for "Activa".
        assertTrue(StubBackend.settle(3000) { text(a, R.id.tvAccountStatus) == "Activa" })
        assertEquals("31/12/2030", text(a, R.id.tvAccountExpiry))
        // Only the limit is checked; the number of connections in use is not.
        assertTrue(text(a, R.id.tvAccountConnections).endsWith(" / 2"))
        // AccountExtraHelper.initTvAccount adds the saved lists above the logout button.
        val root = a.findViewById<View>(R.id.tvContentFrame)
        // The saved-list entries are found by their text anywhere under the content frame.
        assertTrue(root.findViewWithText("Lista 1: demo (en uso)"))
        assertTrue(root.findViewWithText("Agregar segunda lista"))
    }

    /**
     * Uses the same case-insensitive containment match as findViewsWithText.
     */
    private fun View.findViewWithText(t: String): Boolean {
        val out = ArrayList<View>(); findViewsWithText(out, t, View.FIND_VIEWS_WITH_TEXT); return out.isNotEmpty()
    }

    /**
     * The first option's check mark shows the current modern style. Choosing the second option
     * saves classic and rebuilds the screen, so the test looks for a classic-only view through a
     * fresh c.get().
     */
    @Test fun styleDialogSwitchesToClassicAndRebuildsTheScreen() {
        StubBackend.signIn()
        val c = accountTab()
        c.get().findViewById<View>(R.id.tvBtnUiStyle).performClick()
        val dialog = latest()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvChoiceCheck1).visibility)
        dialog.findViewById<View>(R.id.tvChoiceOption2).performClick()
        assertTrue(StubBackend.settle(2000) { c.get().findViewById<View>(R.id.tvClassicBtnLive) != null })
        assertEquals("classic", SessionManager(app).getUiStyle())
    }

    /**
     * The parental toggle asks for the current PIN. A wrong one leaves the dialog open and the
     * state unchanged, while the seeded "0000" turns it off.
     */
    @Test fun parentalToggleNeedsTheCurrentPin() {
        StubBackend.signIn()
        val a = accountTab().get()
        assertEquals("Activado", text(a, R.id.tvParentalStatusTv))
        a.findViewById<View>(R.id.btnParentalToggleTv).performClick()
        val pin = latest()
        pin.findViewById<EditText>(R.id.etPinInput).setText("9999")
        pin.findViewById<View>(R.id.btnPinUnlock).performClick()
        // After the wrong PIN the dialog stays open and the status is unchanged.
        assertTrue(pin.isShowing)
        assertEquals("Activado", text(a, R.id.tvParentalStatusTv))
        pin.findViewById<EditText>(R.id.etPinInput).setText("0000")
        pin.findViewById<View>(R.id.btnPinUnlock).performClick()
        StubBackend.settle(300)
        assertEquals("Desactivado", text(a, R.id.tvParentalStatusTv))
        assertFalse(ParentalGuard.isParentalEnabled(a))
    }

    /**
     * With only one saved list, logout clears the session, opens LoginActivity and finishes the
     * current screen.
     */
    @Test fun logoutWithOneListClearsTheSessionAndOpensLogin() {
        StubBackend.signIn()
        val a = accountTab().get()
        a.findViewById<View>(R.id.tvBtnLogout).performClick()
        confirm()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
        assertFalse(SessionManager(app).isLoggedIn())
    }

    /**
     * segunda is signed in first and saved as slot 2; demo is then signed in as slot 1, the active
     * slot. Logout must switch the session to segunda and start a sync. Slot 2 is no longer
     * configured afterwards because its account is now the active one.
     */
    @Test fun logoutWithTwoListsSwitchesToTheOtherAndSyncsIt() {
        StubBackend.signIn("segunda", "segunda123")
        MultiPlaylistHelper.saveSlotFromSession(app, 2)
        StubBackend.signIn()
        MultiPlaylistHelper.setActiveSlot(app, 1)
        val a = accountTab().get()
        a.findViewById<View>(R.id.tvBtnLogout).performClick()
        confirm()
        assertEquals(SyncActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("segunda", SessionManager(app).getUsername())
        assertFalse(MultiPlaylistHelper.getSlot(app, 2).isConfigured)
    }
}
