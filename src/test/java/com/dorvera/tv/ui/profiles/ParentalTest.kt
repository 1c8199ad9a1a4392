/*
 * Covers parental control on the phone. The home helper picks a profile by its visible name in
 * ProfilesActivity and starts MainActivity with the intent that the picker fires. accountTab then
 * opens the account tab, where the PIN rows live. The type helper relies on the fourth digit to
 * run the check, so the PIN dialogs need no button press. The tests change ParentalGuard state for
 * the active profile, read it back, and show that a server reset reaches the device only after the
 * profile list is read again.
 */
package com.dorvera.tv.ui.profiles

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.utils.ParentalGuard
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

/** Parental control on the phone: the account tab's PIN dialogs, PINs kept per profile, kids profiles always gated. */
@RunWith(RobolectricTestRunner::class)
class ParentalTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StubBackend.reset()
        // The catalogue is not synced because these tests only need profiles and the parental
        // settings.
        StubBackend.signIn(sync = false)
    }

    /** Picks [name] on ProfilesActivity (a profile without PIN) and opens the home it starts. */
    private fun home(name: String): MainActivity {
        val picker = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val list = picker.findViewById<ViewGroup>(R.id.rvProfiles)
        // The picker lists four profiles, and the wait ends once all four are laid out.
        assertTrue(StubBackend.settle(5000) { list.childCount == 4 })
        (0 until list.childCount).map { list.getChildAt(it) }.first { v ->
            val out = ArrayList<View>(); v.findViewsWithText(out, name, View.FIND_VIEWS_WITH_TEXT); out.isNotEmpty()
        }.performClick()
        var i: Intent? = null
        // Tapping a profile starts MainActivity, and the intent it fires is captured so that
        // exactly that home can be built.
        assertTrue(StubBackend.settle(3000) { i = shadowOf(app).nextStartedActivity; i != null })
        // The extra settle lets the home finish its first loads before a test touches it.
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { StubBackend.settle(1500) }
    }

    private fun accountTab(name: String = "Mamá"): MainActivity = home(name).also {
        it.findViewById<View>(R.id.tabAccount).performClick()
        // The wait ends once the change-PIN row exists, which means the account tab's rows have
        // been bound.
        assertTrue(StubBackend.settle(2000) { it.findViewById<View>(R.id.row_parental_change_pin) != null })
    }

    private fun pinDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun title(d: Dialog) = d.findViewById<TextView>(R.id.tvTitle).text.toString()
    private fun error(d: Dialog) = d.findViewById<TextView>(R.id.tvError).text.toString()

    /** On the phone the fourth digit checks the PIN by itself. */
    private fun type(d: Dialog, pin: String) { d.findViewById<EditText>(R.id.etPin).setText(pin); StubBackend.settle(200) }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tv_parental_status).text.toString()

    @Test fun theToggleNeedsTheCurrentPin() {
        val a = accountTab()
        // This profile starts with parental control on.
        assertEquals("Activado", status(a))
        a.findViewById<View>(R.id.row_parental_toggle).performClick()
        val d = pinDialog()
        assertEquals("Desactivar Control Parental", title(d))
        // A wrong PIN keeps the dialog open and leaves the control enabled.
        type(d, "9999")
        assertEquals("PIN incorrecto", error(d))
        assertTrue(d.isShowing)
        assertTrue(ParentalGuard.isParentalEnabled(a))

        // "0000" is accepted: the dialog closes, the control turns off, and both the status label
        // and a toast report it.
        type(d, "0000")
        assertFalse(d.isShowing)
        assertFalse(ParentalGuard.isParentalEnabled(a))
        assertEquals("Desactivado", status(a))
        assertEquals("Control parental desactivado", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aNewPinNeedsTheOldOneIsKeptPerProfileAndTheServerCanResetIt() {
        val a = accountTab("Mamá")
        a.findViewById<View>(R.id.row_parental_change_pin).performClick()
        val current = pinDialog()
        assertEquals("Cambiar PIN", title(current))
        type(current, "1234")
        assertEquals("PIN incorrecto", error(current))
        // The right current PIN opens a second dialog that asks for the new PIN.
        type(current, "0000")
        val fresh = pinDialog()
        assertEquals("Nuevo PIN (4 dígitos)", title(fresh))
        fresh.findViewById<EditText>(R.id.etPin).setText("12")
        // Two digits are rejected when the button is pressed, and the dialog shows the length
        // error.
        fresh.findViewById<View>(R.id.btnUnlock).performClick()
        assertEquals("Debe tener 4 dígitos", error(fresh))
        fresh.findViewById<EditText>(R.id.etPin).setText("4321")
        fresh.findViewById<View>(R.id.btnUnlock).performClick()
        assertEquals("PIN parental actualizado", ShadowToast.getTextOfLatestToast())
        assertEquals("4321", ParentalGuard.getPin(a))

        // Each profile keeps its own parental PIN.
        val session = SessionManager(app)
        // With profile 1 active the PIN reads "0000", and switching back to profile 2 reads
        // "4321", so each PIN is stored per profile.
        session.setActiveProfileImmediate(1, "Papá", null)
        assertEquals("0000", ParentalGuard.getPin(a))
        session.setActiveProfileImmediate(2, "Mamá", null)
        assertEquals("4321", ParentalGuard.getPin(a))

        // The panel resets Mamá's PIN: once the profile list is read again it is back to 0000.
        assertEquals(200, StubBackend.admin("parental_reset", """{"username":"demo","profile_id":"2"}"""))
        assertTrue(runBlocking { AppRepository(session).getProfiles() } is Result.Success)
        assertEquals("0000", ParentalGuard.getPin(a))
    }

    @Test fun aKidsProfileIsGatedEvenWithParentalControlOff() {
        val adult = MovieCategoryEntity("19", "Adultos XXX")
        val a = home("Niños")
        // Parental control is switched off on purpose, to show that the kids profile is still
        // gated.
        ParentalGuard.setParentalEnabled(a, false)
        var opened = false
        // On this profile the check returns false and shows the PIN dialog. The callback runs only
        // after the right PIN, never on a wrong one.
        assertFalse(ParentalGuard.checkMovieCategoryAccess(a, adult) { opened = true })
        val d = pinDialog()
        type(d, "9999")
        assertFalse(opened)
        type(d, "0000")
        assertTrue(opened)

        // The same category on a grown-up's profile with parental control off opens at once.
        val b = home("Mamá")
        opened = false
        // On a grown-up profile with the control off, the check returns true and runs the callback
        // straight away.
        assertTrue(ParentalGuard.checkMovieCategoryAccess(b, adult) { opened = true })
        assertTrue(opened)
    }
}
