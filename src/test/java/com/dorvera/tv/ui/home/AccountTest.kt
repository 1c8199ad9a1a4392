/*
 * Covers the phone Account tab of MainActivity: the values it shows for a session and what each of
 * its rows and buttons does. Each test signs in through account(), opens MainActivity on the tab
 * with open_account, then taps views and answers dialogs. The helpers give the main looper time
 * with StubBackend.settle after every tap or press, so listeners posted from a click have run
 * before the next assertion. Results are read back from the views, from SessionManager,
 * ParentalGuard and ProfileRuntimeState, from Robolectric's toast and dialog shadows, and from the
 * activity's next started Intent.
 */
package com.dorvera.tv.ui.home

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvera.tv.R
import com.dorvera.tv.Screens.texts
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.auth.LoginActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.SessionGuard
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
import org.robolectric.shadows.ShadowToast

/** The phone Account tab: its values and each of its actions. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each access reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        // Resetting before every test keeps seeded values in place for each one, such as demo's
        // PIN 0000 and its expiry.
        StubBackend.reset()
    }

    /**
     * Logs in as [user], chooses its first profile through ProfilesActivity and opens MainActivity on the
     * Account tab the way LiveTVActivity's account button does (open_account).
     */
    private fun account(user: String = "demo", password: String = "demo1234", beforeStart: () -> Unit = {}): ActivityController<MainActivity> {
        // sync = false skips the catalogue download; the tab needs only the session.
        StubBackend.signIn(user = user, password = password, sync = false)
        // chooseProfile yields the home intent that follows a profile pick, and open_account makes
        // MainActivity start on the Account tab.
        val home = StubBackend.chooseProfile().putExtra("open_account", true)
        // Runs after login but before MainActivity is built, so any change made here is in place
        // when the tab first loads.
        beforeStart()
        // Gives the tab's initial loads time to run before the controller is handed back.
        return Robolectric.buildActivity(MainActivity::class.java, home).setup().also { StubBackend.settle(1500) }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * performClick returns false when no listener is set, so the assert also checks the view is
     * wired.
     */
    private fun tap(a: Activity, id: Int) { assertTrue(a.findViewById<View>(id).performClick()); StubBackend.settle(300) }
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); StubBackend.settle(300) }
    /** Types [pin] in the open PIN dialog (the fourth digit validates by itself on a phone) and presses its OK button. */
    private fun pin(pin: String) {
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.etPin).setText(pin)
        // The fourth digit may already have validated and closed the dialog, so OK is pressed only
        // while it is still showing.
        if (d.isShowing) d.findViewById<View>(R.id.btnUnlock).performClick()
        StubBackend.settle(200)
    }
    /**
     * After a wrong PIN the dialog stays open, so the newest dialog still holds the error line.
     */
    private fun pinError(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvError).text.toString()
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test fun accountShowsTheSessionAndTheIptvLine() {
        val a = account().get()
        // The status shows "—" until the IPTV line's answer arrives; the wait's result is not
        // asserted, and a timeout shows up in the assertions below.
        StubBackend.settle(6000) { text(a, R.id.tvAccountStatus) != "—" }
        assertEquals("demo", text(a, R.id.tvAccountName))
        assertEquals("Servidor Principal", text(a, R.id.tvAccountServer))
        assertEquals("Papá", text(a, R.id.tvProfileNameRow))
        assertEquals("31/12/2030", text(a, R.id.tvAccountExpiry))
        // Active connections over the maximum allowed, 0 of 2 for demo's seeded line.
        assertEquals("0 / 2", text(a, R.id.tvAccountConnections))
        assertEquals("Activa", text(a, R.id.tvAccountStatus))
        // The colour used for an active line; the disabled-line test checks a different one.
        assertEquals(0xFF10B981.toInt(), a.findViewById<TextView>(R.id.tvAccountStatus).currentTextColor)
        // The MAC row shows DeviceManager's device id.
        assertEquals(DeviceManager.getDeviceId(a), text(a, R.id.tvAccountMacAddress))
        assertEquals("Moderno", text(a, R.id.tvUiStyleValueM))
        assertEquals("Activado", text(a, R.id.tv_parental_status))
        // texts gathers every visible text under the content frame, so the saved-list rows are
        // checked as well; the message prints what was found if one is missing.
        val extra = texts(a.findViewById(R.id.contentFrame))
        assertTrue(extra.toString(), extra.containsAll(listOf("Listas guardadas", "Lista 1: demo (en uso)", "Agregar segunda lista")))
    }

    @Test fun copyButtonPutsTheDeviceIdOnTheClipboard() {
        val a = account().get()
        tap(a, R.id.btnAccountCopyMac)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(DeviceManager.getDeviceId(a), clip.getItemAt(0).text.toString())
        assertEquals("MAC", clip.description.label)
        assertEquals("Dirección MAC copiada", ShadowToast.getTextOfLatestToast())
    }

    @Test fun styleDialogStoresClassicAndRebuildsTheScreen() {
        val c = account()
        val a = c.get()
        tap(a, R.id.btnUiStyleM)
        val d = dialog()
        // Position 0 is checked for the current modern style; clicking position 1 picks classic.
        assertEquals(0, d.listView.checkedItemPosition)
        d.listView.performItemClick(d.listView.getChildAt(1), 1, 1L)
        StubBackend.settle(500)
        assertEquals("classic", SessionManager(app).getUiStyle())
        assertFalse(d.isShowing)
        // recreate(): the new instance opens in the classic style, its Account tab labelled "Clásico".
        val b = c.get()
        // After recreate() the controller returns the new instance, so it differs from a.
        assertTrue(b !== a)
        assertEquals("Clásico", text(b, R.id.tvUiStyleValueM))
        // ClassicMode358 laid the account out in its two classic columns.
        assertTrue(b.findViewById<View>(R.id.contentFrame).findViewWithTag<View>("classic358-account-identity") != null)
    }

    @Test fun parentalToggleNeedsTheCurrentPin() {
        val a = account().get()
        tap(a, R.id.row_parental_toggle)
        // A wrong PIN leaves parental control on.
        pin("9999")
        assertEquals("PIN incorrecto", pinError())
        assertTrue(ParentalGuard.isParentalEnabled(a))
        // demo's seeded PIN 0000 turns it off.
        pin("0000")
        assertFalse(ParentalGuard.isParentalEnabled(a))
        assertEquals("Control parental desactivado", ShadowToast.getTextOfLatestToast())
        assertEquals("Desactivado", text(a, R.id.tv_parental_status))
    }

    @Test fun changePinNeedsTheCurrentPinAndFourDigits() {
        val a = account().get()
        tap(a, R.id.row_parental_change_pin)
        pin("1111")
        assertEquals("PIN incorrecto", pinError())
        // The right current PIN moves on to the step that asks for the new one.
        pin("0000")
        assertEquals("Nuevo PIN (4 dígitos)", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text)
        // Two digits are rejected and the stored PIN stays 0000.
        pin("12")
        assertEquals("Debe tener 4 dígitos", pinError())
        assertEquals("0000", ParentalGuard.getPin(a))
        pin("4321")
        assertEquals("4321", ParentalGuard.getPin(a))
        assertEquals("PIN parental actualizado", ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutAsksThenClearsTheSessionAndOpensLogin() {
        val a = account().get()
        tap(a, R.id.btnLogout)
        val d = dialog()
        assertEquals("¿Deseas cerrar sesión? Se borrarán todos los datos locales.", d.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling keeps the session.
        press(d, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(SessionManager(app).isLoggedIn())
        tap(a, R.id.btnLogout)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The session is cleared asynchronously, so the wait runs until isLoggedIn turns false.
        StubBackend.settle(3000) { !SessionManager(app).isLoggedIn() }
        assertFalse(SessionManager(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, next(a)?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun switchProfileForgetsTheChoiceAndOpensProfiles() {
        val a = account().get()
        tap(a, R.id.btnSwitchProfile)
        assertEquals(ProfilesActivity::class.java.name, next(a)?.component?.className)
        assertTrue(a.isFinishing)
        // Both the in-memory flag and the stored choice are cleared, so the next start asks for a
        // profile again.
        assertFalse(MainActivity.profileChosen)
        assertFalse(ProfileRuntimeState.isChosen(app))
    }

    @Test fun updateRowsAskThenSyncOrCheck() {
        val a = account().get()
        tap(a, R.id.btnUpdateList)
        // Confirming the dialog starts SyncActivity to reload the list.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("com.dorvera.tv.ui.sync.SyncActivity", next(a)?.component?.className)
        // The first toast shows at once; the up-to-date message comes only after the version check
        // answers.
        tap(a, R.id.btnCheckUpdates)
        assertTrue(ShadowToast.showedToast("Comprobando actualizaciones…"))
        assertTrue("the stub announces the installed version", StubBackend.settle(10_000) {
            ShadowToast.showedToast("Tu aplicación está actualizada a la última versión.") })
    }

    @Test fun addSecondListOpensLoginForIt() {
        val a = account().get()
        val row = findText(a.findViewById(R.id.contentFrame), "Agregar segunda lista")!!
        // The label itself is not clickable; its parent row is.
        assertTrue((row.parent as View).performClick())
        val login = next(a)!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("is_second_playlist", false))
    }

    @Test fun aDisabledLineShowsItsStatusInRed() {
        // The panel disables the account after this device signed in: its IPTV line still answers user_info.
        // SessionGuard is held off (running = true), or its first check's 410 clears the session before
        // user_info is asked for (LoginTest covers that logout).
        val a = account(beforeStart = {
            StubBackend.admin("account", """{"username":"demo","status":"Banned"}""")
            SessionGuard.running = true
        }).get()
        StubBackend.settle(6000) { text(a, R.id.tvAccountStatus) != "—" }
        // The account is set to Banned on the panel, yet its IPTV line still answers, and the
        // status reads Disabled in the red colour.
        assertEquals("Disabled", text(a, R.id.tvAccountStatus))
        assertEquals(0xFFEF4444.toInt(), a.findViewById<TextView>(R.id.tvAccountStatus).currentTextColor)
        // The expiry still comes from the line's answer.
        assertEquals("31/12/2030", text(a, R.id.tvAccountExpiry))
    }

    /**
     * A depth-first search for the first TextView whose text equals s exactly, unlike
     * findViewsWithText, which matches by containment.
     */
    private fun findText(v: View, s: String): TextView? = when {
        v is TextView && v.text.toString() == s -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), s) }
        else -> null
    }
}
