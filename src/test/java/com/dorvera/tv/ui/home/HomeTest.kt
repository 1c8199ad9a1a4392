/*
 * Drives MainActivity under Robolectric against the stub backend and checks what the phone Home
 * shows in the modern and classic styles. Each test resets the stub in seed. signedIn logs in with
 * a style and picks a profile, and start builds MainActivity from the returned intent and lets the
 * looper settle. The list helpers then measure and lay out each RecyclerView at a fixed size so
 * its rows bind before texts reads them: rows does this for the tall list of sections, and wide
 * for one horizontal carousel. Clicks are followed by settle calls with a stop condition because
 * rows and detail views arrive asynchronously.
 */
package com.dorvera.tv.ui.home

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens.texts
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.SessionManager
import com.dorvera.tv.utils.StartupPreloader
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
import org.robolectric.shadows.ShadowToast

/** Phone Home, modern (recommendation rows, continue watching, recent rows) and classic (hero, tiles, clock). */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter rather than a stored value, so it is read on each access and returns the
     * application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        // Runs before every test so each one starts from the stub's reset state instead of
        // whatever an earlier test left behind.
        StubBackend.reset()
    }

    /** Logs in as demo, syncs the catalogue against the stub, chooses [profileId] through ProfilesActivity; returns its intent. */
    private fun signedIn(style: String, profileId: Int = 1): Intent {
        StubBackend.signIn(style = style)
        return StubBackend.chooseProfile(profileId)
    }

    /**
     * setup drives create, start and resume; the 2000 ms settle afterwards gives the first
     * requests time to answer before any assertion reads the Home.
     */
    private fun start(i: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { StubBackend.settle(2000) }

    /** Lays out a list tall enough to bind every row, and returns its row views. */
    private fun rows(rv: RecyclerView, h: Int = 6000): List<View> {
        // EXACTLY specs of 1080 by h make the list lay out that many pixels, so with the default
        // 6000 every section row is created and bound, not just the ones a phone screen would
        // show.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, h)
        // Only laid-out children exist, so a row lying beyond h pixels would be missing from the
        // result.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun wide(rv: RecyclerView): List<View> {
        // A width of 6000 lets a horizontal carousel bind every card it holds, where a phone width
        // would bind only the first few.
        rv.measure(View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 6000, 600)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    /**
     * Matches the section title exactly and returns that row's inner item list; first throws when
     * no row has the title, which fails the test.
     */
    private fun section(rows: List<View>, title: String): RecyclerView = rows
        .first { it.findViewById<TextView>(R.id.tvSectionTitle)?.text == title }.findViewById(R.id.rvSectionItems)
    private fun continueRow(a: MainActivity): RecyclerView =
        rows(a.findViewById(R.id.rvHome)).firstNotNullOf { it.findViewById<RecyclerView>(R.id.rvContinueWatching) }
    /**
     * nextStartedActivity removes the oldest started intent from the queue, so each call consumes
     * one and a later call sees the next one or null.
     */
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /**
     * Flattens the texts of every bound card, so a card showing a title and a type label
     * contributes both strings.
     */
    private fun titles(rv: RecyclerView) = wide(rv).flatMap { texts(it) }

    @Test fun modernHomeRowsAreFilledFromTheStubs() {
        val a = start(signedIn("modern"))
        val rows = rows(a.findViewById(R.id.rvHome))
        // Hero: the best-rated banner, with its genre and rating.
        assertEquals(listOf("Horizonte (2023)", "★ 8.2", "Drama"), texts(rows[0]).take(3))
        val topMovies = titles(section(rows, "Top 10 películas del momento"))
        assertTrue(topMovies.containsAll(listOf("Horizonte (2023)", "El Último Viaje (2021)", "La Carta (2017)")))
        // No title containing XXX may reach the movie Top 10 for this profile.
        assertFalse(topMovies.any { "XXX" in it })
        val topSeries = titles(section(rows, "Top 10 series del momento"))
        assertTrue(topSeries.containsAll(listOf("La Casa del Río", "Aventuras en el Espacio", "Vecinos al Límite")))
        assertFalse(topSeries.any { "+18" in it })
        // The continue-watching block is the first row whose layout holds the nested
        // rvContinueWatching list; its first text is the heading.
        val cont = rows.first { it.findViewById<RecyclerView>(R.id.rvContinueWatching) != null }
        assertEquals("Continuar viendo", texts(cont).first())
        val watching = titles(continueRow(a))
        // Each continue card shows its title followed by a type label, and series cards add season
        // and episode after a dash.
        assertTrue(watching.containsAll(listOf("El Último Viaje (2021)", "PELÍCULA", "La Casa del Río - T1·E2", "SERIE")))
        // Another profile's history (Mamá's "Boda Inesperada") is not shown.
        assertFalse(watching.any { "Boda" in it })
    }

    @Test fun continueCardResumesItsTitleAndXDeletesIt() {
        val a = start(signedIn("modern"))
        // Clicking the first continue card opens that title's detail over Home, and its play label
        // reads Reanudar because the title has progress.
        wide(continueRow(a))[0].performClick()
        StubBackend.settle(3000) { a.movieDetailView != null }
        val detail = a.movieDetailView!!
        assertEquals("El Último Viaje (2021)", detail.findViewById<TextView>(R.id.tvDetailTitle).text)
        assertEquals("Reanudar", detail.findViewById<TextView>(R.id.tvDetailPlayLabel).text)
        // Back closes the detail so the following lookups find the Home list again.
        a.onBackPressed(); StubBackend.settle(500)

        // The card is looked up again after Back instead of reusing the view taken before the
        // detail opened.
        val first = wide(continueRow(a))[0]
        first.findViewById<View>(R.id.btnContinueDelete).performClick()
        // left asks the repository directly, through a new SessionManager on the same application,
        // what the server still holds, so the second half of the check does not depend on the
        // screen; the cast fails the test on anything but Success.
        val left = { runBlocking { (AppRepository(SessionManager(app)).getContinueWatching() as Result.Success).data.items.orEmpty() } }
        // The row and the panel are waited for apart: the row can read empty for a moment while it is bound again.
        StubBackend.settle(10000) { "El Último Viaje (2021)" !in titles(continueRow(a)) && left().none { it.contentName.startsWith("El Último Viaje") } }
        assertFalse(titles(continueRow(a)).contains("El Último Viaje (2021)"))
        assertTrue(left().none { it.contentName.startsWith("El Último Viaje") })
        // A successful delete shows no toast, unlike the refused delete in
        // deleteRefusedByTheServerSaysSo.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test fun kidsProfileHomeHoldsOnlyKidsTitles() {
        // profileId 3 selects the kids profile, whose Home must hold only kids titles.
        val a = start(signedIn("modern", profileId = 3))
        val rows = rows(a.findViewById(R.id.rvHome))
        assertEquals("Aventuras en el Espacio", texts(rows[0]).first())
        assertEquals(listOf("Aventuras en el Espacio"), titles(section(rows, "Top 10 series del momento")).filter { it.length > 4 })
        assertFalse(titles(section(rows, "Top 10 películas del momento")).contains("Horizonte (2023)"))
        // Keeping strings with a dash leaves only series cards, since those alone carry season and
        // episode.
        assertEquals(listOf("Aventuras en el Espacio - T1·E1"), titles(continueRow(a)).filter { " - " in it })
    }

    @Test fun continueCardFromAnotherAccountsSessionIsRefused() {
        val a = start(signedIn("modern"))
        val card = wide(continueRow(a))[0]
        // Another list is signed in meanwhile: the Home still holds demo's catalogue.
        StubBackend.signIn("segunda", "segunda123", sync = false, synced = false)
        // The card view was taken before the switch, so this click acts on demo's catalogue while
        // another account is signed in; Home must refuse it with a toast instead of opening a
        // detail.
        card.performClick()
        StubBackend.settle(1500)
        assertEquals(null, a.movieDetailView)
        assertEquals("Vuelve al inicio para abrir el catálogo de la cuenta seleccionada.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun deleteRefusedByTheServerSaysSo() {
        val a = start(signedIn("modern"))
        // The panel logs this device out: its token no longer deletes anything.
        check(StubBackend.admin("logout_device", """{"token":"${SessionManager(app).getToken()}"}""") == 200)
        wide(continueRow(a))[0].findViewById<View>(R.id.btnContinueDelete).performClick()
        // Waits for any toast to appear rather than a fixed time, then checks its exact text.
        StubBackend.settle(3000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se pudo eliminar. Inténtalo nuevamente.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun classicHomeShowsHeroAnnouncementClockAndTiles() {
        StartupPreloader.start(app)
        val i = signedIn("classic")
        // Home is started only once the preloader has stored announcements in the panel_preload
        // preferences, so the announcement the test checks is already there.
        StubBackend.settle(4000) { app.getSharedPreferences("panel_preload", 0).contains("announcements") }
        val a = start(i)
        // The classic style asks for sensor landscape and hides the bottom navigation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottomNav).visibility)
        val frame = a.findViewById<ViewGroup>(R.id.contentFrame)
        // ClassicHome358 put its native hero and announcement in place of the WebView.
        assertEquals(null, a.findViewById<View>(R.id.webHomeClassicBg))
        // The announcement text begins with the welcome line and lists current notices; an expired
        // notice must be left out.
        val message = frame.findViewWithTag<TextView>("classic358.message").text.toString()
        assertTrue(message, message.startsWith("Bienvenido a Dorvera TV."))
        assertTrue(message, "Mantenimiento · El domingo" in message)
        assertFalse(message, "Aviso vencido" in message)
        // The hero title fills in separately from the announcement, so it is waited for on its
        // own.
        StubBackend.settle(3000) { frame.findViewWithTag<TextView>("classic358.title").text.isNotEmpty() }
        assertTrue(frame.findViewWithTag<TextView>("classic358.title").text.isNotEmpty())
        // Only an hh:mm pattern is required, so the check passes at any time of day.
        assertTrue(Regex("\\d\\d:\\d\\d").containsMatchIn(a.findViewById<TextView>(R.id.tvHomeClassicClock).text))

        // ClassicButtons358 paints the tiles with the panel's classicButtons background (#1E293B).
        val ripple = a.findViewById<View>(R.id.homeClassicLive).background as RippleDrawable
        val states = ripple.getDrawable(0) as StateListDrawable
        val tile = states.getStateDrawable(states.findStateDrawableIndex(IntArray(0))) as GradientDrawable
        assertEquals(0xFF1E293B.toInt(), tile.color!!.defaultColor)

        // Sync and Live start other activities, while Movies, Series and Account replace the
        // frame's content inside MainActivity, hence the Back presses between them.
        a.findViewById<View>(R.id.homeClassicSync).performClick()
        assertEquals("com.dorvera.tv.ui.sync.SyncActivity", next(a)?.component?.className)
        a.findViewById<View>(R.id.homeClassicLive).performClick()
        assertEquals("com.dorvera.tv.ui.livetv.LiveTVActivity", next(a)?.component?.className)
        a.findViewById<View>(R.id.homeClassicMovies).performClick(); StubBackend.settle(800)
        assertEquals("Películas", a.findViewById<TextView>(R.id.tvClassicMTitle).text)
        a.onBackPressed(); StubBackend.settle(300)
        a.findViewById<View>(R.id.homeClassicSeries).performClick(); StubBackend.settle(800)
        assertEquals("Series", a.findViewById<TextView>(R.id.tvClassicMTitle).text)
        a.onBackPressed(); StubBackend.settle(300)
        a.findViewById<View>(R.id.homeClassicAccount).performClick(); StubBackend.settle(500)
        // Account becomes the frame's first child, so its name view is found there.
        assertTrue(frame.getChildAt(0).findViewById<View>(R.id.tvAccountName) != null)
    }
}
