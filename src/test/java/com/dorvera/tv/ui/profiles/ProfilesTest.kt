/*
 * Robolectric tests that drive the phone and TV profile pickers and editors against StubBackend.
 * The backend is reset before each test, so every case starts from the same seeded accounts. Each
 * test signs in, builds a picker, waits until its list holds the expected number of cards, then
 * clicks or long-clicks a card found by its text. Activities a picker starts are not run on their
 * own: the test takes the next started Intent from the application shadow and builds the editor
 * from it. The assertions read session, parental and runtime state, or fetch the profiles back
 * through AppRepository to see what the backend stored.
 */
package com.dorvera.tv.ui.profiles

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.model.ProfileItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.tv.TvMainActivity
import com.dorvera.tv.ui.tv.TvProfileEditActivity
import com.dorvera.tv.ui.tv.TvProfilesActivity
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.ProfileRuntimeState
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ProfilesActivity / TvProfilesActivity as SyncActivity opens them, and their editors: choose with PIN, create, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Resetting before every test keeps profiles created, edited or deleted by one test out of the
     * next.
     */
    @Before fun setUp() = StubBackend.reset()

    /**
     * Changes both the resource qualifiers and the UiModeManager mode, so screens that check
     * either one see a television.
     */
    private fun tvMode() {
        // Qualifiers starting with "+" are added to the current ones rather than replacing them.
        RuntimeEnvironment.setQualifiers("+xlarge-land-television")
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /**
     * Both sync flags are off, so the account has a session and the pickers load profiles without
     * a catalogue download first. The defaults are the demo credentials; the vencido test passes
     * its own.
     */
    private fun login(user: String = "demo", pass: String = "demo1234") = StubBackend.signIn(user, pass, sync = false, synced = false)

    /** The account's profiles as the backend has them now. */
    private fun serverProfiles(): List<ProfileItem> = runBlocking {
        (AppRepository(SessionManager(app)).getProfiles() as Result.Success).data.profiles!!
    }

    /**
     * setup() takes the activity through create, start and resume. The Intent defaults to a bare
     * one naming cls; the editor tests pass a captured Intent so its extras reach the activity.
     */
    private fun <T : Activity> open(cls: Class<T>, i: Intent = Intent(app, cls)): T = Robolectric.buildActivity(cls, i).setup().get()

    /** The picker once its list has come from the backend: [size] cards. */
    private fun cards(a: Activity, listId: Int, size: Int): ViewGroup {
        // Profiles arrive from the backend after the activity is shown, so the list is empty at
        // first.
        val list = a.findViewById<ViewGroup>(listId)
        // The size counts the "Agregar perfil" card when it is shown. For demo that is 3 profiles
        // plus it, which gives 4. The assert fails if the count is not reached within 5000 ms.
        assertTrue(StubBackend.settle(5000) { list.childCount == size })
        return list
    }

    /**
     * Matches the first child whose subtree has a view containing name; FIND_VIEWS_WITH_TEXT
     * matches case-insensitively on contained text. first throws NoSuchElementException when no
     * card matches.
     */
    private fun card(list: ViewGroup, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { v ->
            val out = ArrayList<View>(); v.findViewsWithText(out, name, View.FIND_VIEWS_WITH_TEXT); out.isNotEmpty()
        }

    /**
     * nextStartedActivity removes the Intent it returns from the shadow's queue. Each call
     * therefore takes one launch, and a later call only sees launches made after it.
     */
    private fun started(millis: Long = 5000): Intent? {
        var i: Intent? = null
        // The lambda both stores the Intent and ends the wait, so a null result means nothing was
        // started within millis.
        StubBackend.settle(millis) { i = shadowOf(app).nextStartedActivity; i != null }
        return i
    }

    /**
     * Fails right away if the most recent dialog is no longer showing, so a closed PIN dialog is
     * not mistaken for a fresh one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /** Types [pin] into the PIN dialog and presses its OK; returns the dialog's error text. */
    private fun enterPin(d: Dialog, input: Int, ok: Int, error: Int, pin: String): String {
        // The error view is read before typing, so a change in its text shows that the click was
        // handled.
        val shown = d.findViewById<TextView>(error)
        val before = shown.text.toString()
        d.findViewById<EditText>(input).setText(pin)
        d.findViewById<View>(ok).performClick()
        // Waits until the dialog closes (PIN accepted) or the error text changes (PIN rejected).
        // If neither happens in 3000 ms, the old text is returned and the caller's assertion
        // reports it.
        StubBackend.settle(3000) { !d.isShowing || shown.text.toString() != before }
        return shown.text.toString()
    }

    /**
     * Papá, profile id 1, has PIN 1234 in the seed. The dialog must reject a short PIN and a wrong
     * PIN before the right one enters Main.
     */
    @Test fun aPinProfileEntersOnlyWithItsPin() {
        login()
        val a = open(ProfilesActivity::class.java)
        card(cards(a, R.id.rvProfiles, 4), "Papá").performClick()
        val d = dialog()
        assertEquals("Papá", d.findViewById<TextView>(R.id.tvPinTitleM).text.toString())
        // "12" has only two digits, so the error asks for four.
        assertEquals("Ingresá los 4 dígitos", enterPin(d, R.id.etPinM, R.id.btnPinOkM, R.id.tvPinErrorM, "12"))
        // "9999" has the right length but the wrong value.
        assertEquals("PIN incorrecto", enterPin(d, R.id.etPinM, R.id.btnPinOkM, R.id.tvPinErrorM, "9999"))
        assertTrue(d.isShowing)
        // Neither rejected PIN may launch anything.
        assertNull(shadowOf(app).nextStartedActivity)

        enterPin(d, R.id.etPinM, R.id.btnPinOkM, R.id.tvPinErrorM, "1234")
        assertEquals("com.dorvera.tv.ui.home.MainActivity", started()?.component?.className)
        assertEquals(1, SessionManager(app).getActiveProfileId())
        // Entering a profile marks one as chosen for this run and, for an adult profile, leaves
        // kids mode off.
        assertTrue(ProfileRuntimeState.isChosen(app))
        assertFalse(ParentalGuard.isKids(app))
    }

    /**
     * Niños, id 3, has no PIN, so a single tap enters and turns on kids mode.
     */
    @Test fun aKidsProfileWithoutPinEntersAtOnceInKidsMode() {
        login()
        val a = open(ProfilesActivity::class.java)
        card(cards(a, R.id.rvProfiles, 4), "Niños").performClick()
        assertEquals("com.dorvera.tv.ui.home.MainActivity", started()?.component?.className)
        assertEquals(3, SessionManager(app).getActiveProfileId())
        assertTrue(ParentalGuard.isKids(app))
    }

    @Test fun theAddCardShowsOnlyBelowTheAccountsProfileLimit() {
        login()
        cards(open(ProfilesActivity::class.java), R.id.rvProfiles, 4)        // 3 profiles + "Agregar perfil"
        // The panel lowers demo's limit to its current three profiles, so a fresh picker must
        // leave out the add card.
        assertEquals(200, StubBackend.admin("account", """{"username":"demo","max_profiles":"3"}"""))
        val full = open(ProfilesActivity::class.java)
        cards(full, R.id.rvProfiles, 3)
        // An extra wait followed by a recount catches an add card that would appear after the list
        // first reached three.
        StubBackend.settle(300)
        assertEquals(3, full.findViewById<ViewGroup>(R.id.rvProfiles).childCount)
    }

    /**
     * With no profile to choose, the picker starts the editor itself, marked as the first profile.
     */
    @Test fun anAccountWithoutProfilesOpensTheEditorForItsFirstOne() {
        // vencido has no profiles; the panel renews it so that it can log in.
        assertEquals(200, StubBackend.admin("account", """{"username":"vencido","expires_at":"+30d"}"""))
        login("vencido", "vencido123")
        open(ProfilesActivity::class.java)
        val editor = started()!!
        assertEquals(ProfileEditActivity::class.java.name, editor.component?.className)
        // The editor reads this extra to show its first-profile title.
        assertTrue(editor.getBooleanExtra("first_profile", false))
        val e = open(ProfileEditActivity::class.java, editor)
        assertEquals("Creá tu primer perfil", e.findViewById<TextView>(R.id.tvEditTitleM).text.toString())
    }

    /**
     * A new profile gets avatar 2 and a PIN. The editor must reject a PIN that is not four digits
     * before it saves.
     */
    @Test fun theAddCardCreatesAProfileWithAvatarAndAFourDigitPin() {
        login()
        val a = open(ProfilesActivity::class.java)
        card(cards(a, R.id.rvProfiles, 4), "Agregar perfil").performClick()
        val e = open(ProfileEditActivity::class.java, started()!!)
        assertEquals("Nuevo perfil", e.findViewById<TextView>(R.id.tvEditTitleM).text.toString())
        val avatars = e.findViewById<ViewGroup>(R.id.rvAvatarsM)
        // The avatar choices are loaded after the editor opens; the seed has eight.
        assertTrue(StubBackend.settle(5000) { avatars.childCount == 8 })
        // The second avatar in the list (position 1) is stored as avatarId 2, as asserted below.
        avatars.getChildAt(1).findViewById<View>(R.id.ivAvatarPick).performClick()
        e.findViewById<EditText>(R.id.etEditNameM).setText("Abuela")
        e.findViewById<EditText>(R.id.etEditPinM).setText("55")
        e.findViewById<View>(R.id.btnSaveM).performClick()
        // The two-digit PIN is refused with a toast and the editor stays open, so nothing is sent.
        assertEquals("El PIN debe tener 4 dígitos", ShadowToast.getTextOfLatestToast())
        assertFalse(e.isFinishing)

        e.findViewById<EditText>(R.id.etEditPinM).setText("5555")
        e.findViewById<View>(R.id.btnSaveM).performClick()
        // The editor finishes only after the backend confirms the save.
        assertTrue(StubBackend.settle(5000) { e.isFinishing })
        assertEquals("Perfil creado", ShadowToast.getTextOfLatestToast())
        val abuela = serverProfiles().single { it.name == "Abuela" }
        assertEquals(2, abuela.avatarId)
        // A four-digit PIN makes the stored profile require it.
        assertTrue(abuela.requiresPin)
    }

    /**
     * A long press on a PIN profile asks for the PIN before the editor opens. The editor can then
     * drop the PIN, and a profile without a PIN can be deleted.
     */
    @Test fun longPressEditsAfterThePinRemovesThePinAndDeletes() {
        login()
        val a = open(ProfilesActivity::class.java)
        card(cards(a, R.id.rvProfiles, 4), "Papá").performLongClick()
        enterPin(dialog(), R.id.etPinM, R.id.btnPinOkM, R.id.tvPinErrorM, "1234")
        val editIntent = started()!!
        // The editor Intent carries the profile id and whether the profile has a PIN, so the
        // editor can offer to remove the PIN.
        assertEquals(1, editIntent.getIntExtra("profile_id", 0))
        assertTrue(editIntent.getBooleanExtra("has_pin", false))
        val e = open(ProfileEditActivity::class.java, editIntent)
        assertEquals("Papá", e.findViewById<EditText>(R.id.etEditNameM).text.toString())
        e.findViewById<View>(R.id.tvEditPinHintM).performClick()            // "Eliminar PIN"
        e.findViewById<View>(R.id.btnSaveM).performClick()
        assertTrue(StubBackend.settle(5000) { e.isFinishing })
        // The change is checked on the backend, not only in the editor.
        assertFalse(serverProfiles().single { it.id == 1 }.requiresPin)

        // Mamá has no PIN: a tap enters, a long press opens the editor at once; delete asks first and
        // leaves no profile active.
        card(cards(open(ProfilesActivity::class.java), R.id.rvProfiles, 4), "Mamá").performClick()
        // Mamá is id 2. The trailing started() takes Main's launch from the queue, so the next
        // started() returns the editor Intent.
        assertEquals(2, SessionManager(app).getActiveProfileId()); started()
        card(cards(open(ProfilesActivity::class.java), R.id.rvProfiles, 4), "Mamá").performLongClick()
        val m = open(ProfileEditActivity::class.java, started()!!)
        // Deleting asks for confirmation with an AlertDialog; its positive button carries out the
        // delete.
        m.findViewById<View>(R.id.btnDeleteM).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StubBackend.settle(5000) { m.isFinishing })
        assertEquals("Perfil eliminado", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Papá", "Niños"), serverProfiles().map { it.name })
        // Mamá was the active profile, so deleting her leaves none active.
        assertFalse(SessionManager(app).hasActiveProfile())
    }

    /**
     * The TV picker uses its own view ids but the same PIN rules, and a correct PIN leads to
     * TvMainActivity.
     */
    @Test fun onTvAPinProfileEntersTvMainOnlyWithItsPin() {
        tvMode()
        login()
        val a = open(TvProfilesActivity::class.java)
        card(cards(a, R.id.tvProfilesList, 4), "Papá").performClick()
        val d = dialog()
        assertEquals("PIN incorrecto", enterPin(d, R.id.tvPinInput, R.id.tvPinOk, R.id.tvPinError, "9999"))
        assertNull(shadowOf(app).nextStartedActivity)
        enterPin(d, R.id.tvPinInput, R.id.tvPinOk, R.id.tvPinError, "1234")
        assertEquals(TvMainActivity::class.java.name, started()?.component?.className)
        assertEquals(1, SessionManager(app).getActiveProfileId())
        // profileChosen is a static flag on TvMainActivity that is set when a profile is entered
        // from the picker.
        assertTrue(TvMainActivity.profileChosen)
    }

    /**
     * A TV profile saved without a PIN is stored as not requiring one. Long-pressing it opens the
     * editor directly, where it can be deleted.
     */
    @Test fun onTvTheEditorCreatesAProfileAndDeletesIt() {
        tvMode()
        login()
        card(cards(open(TvProfilesActivity::class.java), R.id.tvProfilesList, 4), "Agregar perfil").performClick()
        val e = open(TvProfileEditActivity::class.java, started()!!)
        e.findViewById<EditText>(R.id.tvEditName).setText("Visitas")
        e.findViewById<View>(R.id.tvEditSave).performClick()
        assertTrue(StubBackend.settle(5000) { e.isFinishing })
        val visitas = serverProfiles().single { it.name == "Visitas" }
        assertFalse(visitas.requiresPin)

        // Four profiles plus the add card make five cards.
        card(cards(open(TvProfilesActivity::class.java), R.id.tvProfilesList, 5), "Visitas").performLongClick()
        val edit = started()!!
        assertEquals(visitas.id, edit.getIntExtra("profile_id", 0))
        val d = open(TvProfileEditActivity::class.java, edit)
        d.findViewById<View>(R.id.tvEditDelete).performClick()
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StubBackend.settle(5000) { d.isFinishing })
        // Only the three seeded profiles remain, in their original order.
        assertEquals(listOf("Papá", "Mamá", "Niños"), serverProfiles().map { it.name })
    }
}
