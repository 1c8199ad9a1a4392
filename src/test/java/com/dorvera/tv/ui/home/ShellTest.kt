/*
 * Checks MainActivity's shell under Robolectric: which screen sits in contentFrame after tabs,
 * top-bar buttons, Back and intent extras, which activity it starts, and which dialogs it raises.
 * Each test resets the stub, signs in, builds the intent through chooseProfile and starts
 * MainActivity through an ActivityController, so later steps can pause, restart or deliver new
 * intents. root reads the first child of contentFrame, so shows tells which screen is current. tap
 * and press click and then settle the looper so the screen change has taken place before the next
 * assertion.
 */
package com.dorvera.tv.ui.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.ProfileRuntimeState
import com.dorvera.tv.utils.StartupPreloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** MainActivity's shell: profile gate, bottom tabs, top bar, Back, deep-link extras, resume hooks. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        StubBackend.reset()
    }

    /**
     * extras runs on the profile intent before it is returned, letting a test add deep-link extras
     * such as open_account.
     */
    private fun chooseProfile(extras: Intent.() -> Unit = {}): Intent = StubBackend.chooseProfile().apply(extras)

    /**
     * Returns the controller rather than the activity so tests can drive later lifecycle steps or
     * newIntent; the 1500 ms settle lets the first screen load.
     */
    private fun start(i: Intent): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().also { StubBackend.settle(1500) }

    private fun root(a: Activity): View = a.findViewById<ViewGroup>(R.id.contentFrame).getChildAt(0)
    private fun shows(a: Activity, id: Int) = root(a).findViewById<View>(id) != null
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /**
     * performClick returns true only when a click listener ran, so the assertion fails if the view
     * has no handler.
     */
    private fun tap(a: Activity, id: Int) { assertTrue(a.findViewById<View>(id).performClick()); StubBackend.settle(400) }
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); StubBackend.settle(200) }
    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * If the title view is absent, the safe call yields null and toString turns it into the string
     * null, which no assertion expects.
     */
    private fun dialogTitle(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    @Test fun tabsSwitchAndBackGoesHomeThenAsksToExit() {
        StubBackend.signIn(sync = false)
        val a = start(chooseProfile()).get()
        assertTrue(shows(a, R.id.rvHome))
        // The top nav bar shows on Home and is hidden on Account, as checked next.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNavBar).visibility)

        tap(a, R.id.tabAccount)
        assertTrue(shows(a, R.id.tvAccountName))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNavBar).visibility)
        a.onBackPressed(); StubBackend.settle(400)
        assertTrue(shows(a, R.id.rvHome))

        // The top bar's avatar opens Account too.
        tap(a, R.id.ivProfile)
        assertTrue(shows(a, R.id.tvAccountName))
        tap(a, R.id.tabHome)
        assertTrue(shows(a, R.id.rvHome))

        tap(a, R.id.tabMovies)
        assertTrue(shows(a, R.id.rvMovieRows))
        a.onBackPressed(); StubBackend.settle(400)
        assertTrue(shows(a, R.id.rvHome))

        // Back on Home does not finish at once: it raises a confirmation, and only the positive
        // button finishes the activity.
        a.onBackPressed(); StubBackend.settle(200)
        val exit = dialog()
        assertEquals("¿Salir de la aplicación?", dialogTitle(exit))
        press(exit, DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test fun liveTabStartsLiveTvAndHomeIsBackOnReturn() {
        StubBackend.signIn(sync = false)
        val c = start(chooseProfile())
        val a = c.get()
        tap(a, R.id.tabAccount)
        tap(a, R.id.tabLiveTV)
        assertEquals("com.dorvera.tv.ui.livetv.LiveTVActivity", next(a)?.component?.className)
        // Running the lifecycle from pause back to resume stands for returning from live TV; Home,
        // not the Account tab left open before, must then be current.
        c.pause().stop().restart().start().resume(); StubBackend.settle(400)
        assertTrue(shows(a, R.id.rvHome))
    }

    @Test fun refreshConfirmsThenStartsSync() {
        StubBackend.signIn(sync = false)
        val a = start(chooseProfile()).get()
        tap(a, R.id.btnRefresh)
        val d = dialog()
        assertEquals("Actualizar lista", dialogTitle(d))
        // The negative button starts nothing; only the positive one starts SyncActivity, and
        // MainActivity stays alive.
        press(d, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(null, next(a))
        tap(a, R.id.btnRefresh)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("com.dorvera.tv.ui.sync.SyncActivity", next(a)?.component?.className)
        assertFalse(a.isFinishing)
    }

    @Test fun topBackClosesTheOpenOverlay() {
        StubBackend.signIn()
        val a = start(chooseProfile()).get()
        // The first card of "Top 10 películas del momento" opens its movie's detail over Home.
        val rvHome = a.findViewById<RecyclerView>(R.id.rvHome)
        // measure gets raw ints here; read as MeasureSpecs their mode bits are zero, so the list
        // is measured UNSPECIFIED with those sizes.
        fun top10Row() = rvHome.apply { measure(1080, 4000); layout(0, 0, 1080, 4000) }
            .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
            .firstOrNull { it.findViewById<TextView>(R.id.tvSectionTitle)?.text == "Top 10 películas del momento" }
        // The home's rows arrive as their requests answer. The Top 10 may wait for the content package,
        // which is polled on the looper's clock (2 s, or 10 s after a failed fetch); settle moves that
        // clock at about half of real time, more slowly on a loaded machine.
        StubBackend.settle(30000) { top10Row() != null }
        val top10 = top10Row()!!
            .findViewById<RecyclerView>(R.id.rvSectionItems)
        top10.measure(1080, 600); top10.layout(0, 0, 1080, 600)
        // The first Top 10 card opens a movie detail overlay over Home.
        top10.getChildAt(0).performClick()
        StubBackend.settle(3000) { a.movieDetailView != null }
        val back = a.findViewById<View>(R.id.btnBackDetail)
        assertNotNull(a.movieDetailView)
        assertEquals(View.VISIBLE, back.visibility)
        assertTrue(back.performClick())
        StubBackend.settle(600)
        assertEquals(null, a.movieDetailView)
        // Once the overlay closes, contentFrame holds only the Home view again and the top back
        // button is hidden.
        assertEquals(1, a.findViewById<ViewGroup>(R.id.contentFrame).childCount)
        assertEquals(View.GONE, back.visibility)
        assertTrue(shows(a, R.id.rvHome))
    }

    @Test fun deepLinkExtrasOpenTheirTab() {
        StubBackend.signIn(sync = false)
        // Both extras are set and Account is what shows, so open_account takes precedence over
        // open_movies.
        val c = start(chooseProfile { putExtra("open_account", true).putExtra("open_movies", true) })
        val a = c.get()
        assertTrue(shows(a, R.id.tvAccountName))
        // newIntent delivers extras to the running activity, and each one switches the tab without
        // recreating it.
        c.newIntent(Intent(a, MainActivity::class.java).putExtra("open_series", true)); StubBackend.settle(400)
        assertTrue(shows(a, R.id.rvSeriesRows))
        c.newIntent(Intent(a, MainActivity::class.java).putExtra("open_home", true)); StubBackend.settle(400)
        assertTrue(shows(a, R.id.rvHome))
    }

    @Test fun seasonalThemeTintsTheActiveTabUnlessThePanelTurnsItOff() {
        StubBackend.signIn(sync = false)
        // Splash preloads the panel's configuration (seasonalTheme "summer", accent #22D3EE).
        StartupPreloader.start(app)
        StubBackend.settle(4000) { app.getSharedPreferences("panel_preload", 0).contains("config_json") }
        var a: Activity = start(chooseProfile()).get()
        // With the seasonal theme on, the active Home tab label takes the seasonal accent.
        assertEquals(0xFF22D3EE.toInt(), a.findViewById<TextView>(R.id.labelHome).currentTextColor)
        // Finished before the second start so the next check reads a new activity built from the
        // updated config.
        a.finish()

        // The panel turns the seasonal theme off; the preloader is run again and the test waits
        // until the stored config_json carries the disabled flag before starting MainActivity.
        check(StubBackend.admin("config", """{"remote_config":{"seasonalTheme":{"enabled":false}}}""") == 200)
        StartupPreloader.start(app)
        StubBackend.settle(4000) { "\"enabled\":false" in app.getSharedPreferences("panel_preload", 0).getString("config_json", "")!! }
        a = start(chooseProfile()).get()
        // Season off: the tabs keep the panel's own accent_color (#f59e0b).
        assertEquals(0xFFF59E0B.toInt(), a.findViewById<TextView>(R.id.labelHome).currentTextColor)
    }

    @Test fun withoutAChosenProfileGoesToProfiles() {
        StubBackend.signIn(sync = false)
        // Clearing the runtime profile state leaves MainActivity with no chosen profile.
        ProfileRuntimeState.clear(app)
        // finish() in onCreate: the system destroys the activity without starting or resuming it.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ProfilesActivity::class.java.name, next(a)?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun dueDailySyncSendsToSyncOnResume() {
        // An account whose catalogue has not been synced today (no other test marks it).
        StubBackend.signIn("segunda", "segunda123", sync = false, synced = false)
        // setup runs through resume, where the due daily sync sends the user to SyncActivity and
        // finishes MainActivity.
        val a = Robolectric.buildActivity(MainActivity::class.java, chooseProfile()).setup().get()
        assertEquals("com.dorvera.tv.ui.sync.SyncActivity", next(a)?.component?.className)
        assertTrue(a.isFinishing)
    }
}
