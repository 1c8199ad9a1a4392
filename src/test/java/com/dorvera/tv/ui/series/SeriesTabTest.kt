/*
 * Robolectric tests of the phone Series tab in MainActivity, run against the seeded StubBackend
 * catalogue. seriesTab signs in, chooses Papá, sets the parental PIN to 4321, starts Main from the
 * Intent that choosing a profile returns, opens the Series tab and waits for the Drama row. The
 * Screens helpers laidOut, texts and typePin give the laid-out children of a RecyclerView, their
 * texts, and a PIN typed into the current dialog. The assertions use only what these helpers
 * return. casaDelRio opens one series from the Drama row and waits for its first season. The later
 * tests rely on the seed: that series is a favourite of Papá, and episode 40002 has history at 900
 * s.
 */
package com.dorvera.tv.ui.series

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens.texts
import com.dorvera.tv.Screens.laidOut
import com.dorvera.tv.Screens.typePin
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.ParentalGuard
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

/** Phone Series tab (modern): chips, rows, search, series detail (seasons, episodes, play, Continuar, favourite). */
@RunWith(RobolectricTestRunner::class)
class SeriesTabTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        // Resets the seeded catalogue, favourites and history so the toggles and playback of one
        // test do not carry over to another.
        StubBackend.reset()
    }

    /** Logs in as demo, syncs the catalogue, chooses Papá in ProfilesActivity, starts Main (Home) and taps Series. */
    private fun seriesTab(): MainActivity {
        StubBackend.signIn()
        val home = StubBackend.chooseProfile(1)
        // 4321 is the PIN the adult category must accept below; the test types "1111" as the wrong
        // one.
        ParentalGuard.setPin(app, "4321")
        // Building Main from the returned Intent starts it the way the profile picker would.
        val a = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        // The first settle waits for Home to load; its result is not checked.
        StubBackend.settle(2000)
        a.findViewById<View>(R.id.tabSeries).performClick()
        // If the Drama row never appears, the settle simply ends, and the row lookups that follow
        // fail instead.
        StubBackend.settle(6000) { rowTitles(a).contains("Drama") }
        return a
    }

    /**
     * Takes each row's first text as its title, or null for a row with no text.
     */
    private fun rowTitles(a: MainActivity) = laidOut(a.findViewById(R.id.rvSeriesRows)).map { texts(it).firstOrNull() }
    /**
     * Matches on the category TextView's text; first throws if no laid-out row has that title.
     */
    private fun row(a: MainActivity, title: String): View =
        laidOut(a.findViewById(R.id.rvSeriesRows)).first { it.findViewById<TextView>(R.id.tvSeriesRowCategory)?.text == title }
    /**
     * w and 1500 are passed on to laidOut; the episode click below passes a smaller w.
     */
    private fun item(rv: RecyclerView, text: String, w: Int = 6000): View = laidOut(rv, w, 1500).first { text in texts(it) }
    /** Opens La Casa del Río from its category row and waits for its episodes. */
    private fun casaDelRio(a: MainActivity): View {
        // Season 1 of La Casa del Río has three episodes, so an item count of 3 means the detail
        // has loaded.
        item(row(a, "Drama").findViewById(R.id.rvSeriesRow), "La Casa del Río").performClick()
        StubBackend.settle(4000) { a.seriesDetailView?.findViewById<RecyclerView>(R.id.rvEpisodes)?.adapter?.itemCount == 3 }
        // The !! fails here if the detail never opened.
        return a.seriesDetailView!!
    }

    /**
     * Checks the category chips, the fixed rows before the category rows, and search. It then
     * checks that the adult category stays closed behind the parental PIN, whether it is opened
     * from its chip or from its row title.
     */
    @Test fun tabShowsChipsRowsAndSearchAndGatesTheAdultCategory() {
        val a = seriesTab()
        assertEquals(listOf("Adultos +18", "Animación", "Comedia", "Drama"),
            laidOut(a.findViewById(R.id.rvSeriesCategories), 6000, 200).map { texts(it).single() })
        assertEquals(listOf("Continuar viendo  ›", "Top 10 series", "Recién agregadas", "Mis favoritos", "Adultos +18", "Animación"), rowTitles(a).take(6))
        // Before the PIN, the adult row shows only its title and none of its series.
        assertEquals(listOf("Adultos +18"), texts(row(a, "Adultos +18")))
        assertTrue(texts(row(a, "Mis favoritos")).contains("La Casa del Río"))

        // Typing a query shows the search results in place of the category rows.
        a.findViewById<EditText>(R.id.etSearchSeries).setText("vecinos")
        val search = a.findViewById<RecyclerView>(R.id.rvSeriesSearch)
        StubBackend.settle(2000) { search.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvSeriesRows).visibility)
        assertEquals(listOf("Vecinos al Límite"), laidOut(search).map { texts(it).last() })
        // Clearing the query brings the rows back.
        a.findViewById<EditText>(R.id.etSearchSeries).setText("")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvSeriesRows).visibility)

        // The adult category asks for the PIN from its chip and from its row title; a wrong PIN keeps it closed.
        for (open in listOf({ laidOut(a.findViewById(R.id.rvSeriesCategories), 6000, 200)[0].performClick() },
                            { row(a, "Adultos +18").findViewById<View>(R.id.tvSeriesRowCategory).performClick() })) {
            // Each entry point is tried in turn; the short settle lets the PIN dialog appear
            // before typing.
            open(); StubBackend.settle(500)
            val d = typePin("1111")
            // A wrong PIN leaves the dialog open with its error; cancelling must not open the
            // category detail.
            assertTrue(d.isShowing)
            assertEquals("PIN incorrecto", d.findViewById<TextView>(R.id.tvError).text)
            d.findViewById<View>(R.id.btnCancel).performClick(); StubBackend.settle(300)
            assertNull(a.seriesCatDetailView)
        }
        row(a, "Adultos +18").findViewById<View>(R.id.tvSeriesRowCategory).performClick(); StubBackend.settle(500)
        // The right PIN closes the dialog.
        assertFalse(typePin("4321").isShowing)
        // The category detail fills in its count after it opens, so the test waits for the text
        // before asserting it.
        StubBackend.settle(2000) { a.seriesCatDetailView?.findViewById<TextView>(R.id.tvSeriesDetailCount)?.text == "1 series" }
        assertEquals("1 series", a.seriesCatDetailView!!.findViewById<TextView>(R.id.tvSeriesDetailCount).text)
    }

    /**
     * Season 1 lists three episodes. Choosing season 2 reloads the list with its two. The heart
     * removes the seed favourite both in the screen and on the server.
     */
    @Test fun detailListsSeasonsAndEpisodesAndTogglesTheFavourite() {
        val a = seriesTab()
        val d = casaDelRio(a)
        assertEquals("La Casa del Río", d.findViewById<TextView>(R.id.tvSeriesDetailTitle).text)
        val seasons = d.findViewById<RecyclerView>(R.id.rvSeasons)
        assertEquals(listOf("Temporada 1", "Temporada 2"), laidOut(seasons, 6000, 200).map { texts(it).single() })
        val episodes = d.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertEquals(listOf("T1 · E1", "T1 · E2", "T1 · E3"), laidOut(episodes).map { texts(it).first() })
        laidOut(seasons, 6000, 200)[1].performClick()
        // The episode list changes only after the season click is handled, hence the wait for two
        // items.
        StubBackend.settle(1000) { episodes.adapter!!.itemCount == 2 }
        assertEquals(listOf("T2 · E1", "T2 · E2"), laidOut(episodes).map { texts(it).first() })
        // The second text ends with the episode title, so endsWith is enough to check it.
        assertTrue(texts(laidOut(episodes)[0]).any { it.endsWith("Un Año Después") })

        // La Casa del Río is a seed favourite of Papá: the heart takes it out on the server.
        d.findViewById<View>(R.id.btnSeriesDetailFavorite).performClick()
        // A lambda, so the server favourites are read only after the toggle has settled.
        val favs = { runBlocking { (AppRepository(SessionManager(app)).getFavorites() as Result.Success).data.favorites.orEmpty().map { it.contentId } } }
        // "3001" is the content id the test expects for La Casa del Río in favourites.
        StubBackend.settle(3000) { "3001" !in a.seriesFavoriteIds }
        assertFalse("3001" in a.seriesFavoriteIds)
        assertFalse("3001" in favs())
    }

    /**
     * An episode that has history asks whether to resume. Resuming starts the player at the saved
     * position, and Continuar on the detail later replays it with no question.
     */
    @Test fun episodeResumesFromHistoryThePlayerReadsTheSeasonAndContinuarReplaysIt() {
        val a = seriesTab()
        val d = casaDelRio(a)
        // Seed history (as the TV app writes it, "La Casa del Río - T1·E2"): 900 s into episode 40002.
        item(d.findViewById(R.id.rvEpisodes), "T1 · E2", 1080).performClick()
        // The short settle lets the resume dialog show before it is read.
        StubBackend.settle(100)
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(choice.isShowing)
        // The positive button resumes; the intent below must carry the saved 900 s.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StubBackend.settle(100)
        val play: Intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The expected stream URL is the series path for the demo account and episode 40002.
        assertEquals("http://iptv.example:8880/series/demo/demo1234/40002.mp4", play.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        assertEquals("40002", play.getStringExtra(PlayerActivity.EXTRA_CONTENT_ID))
        assertEquals(900, play.getIntExtra(PlayerActivity.EXTRA_RESUME_SECONDS, -1))

        // The player takes it as an episode of a season it can step through.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
        // Visible previous and next buttons show that the player received the episode together
        // with its season.
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btnPrevChannel).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.btnNextChannel).visibility)

        // Back on the detail, "Continuar" replays that episode where it was left, without asking.
        a.onBackPressed(); StubBackend.settle(500)
        val again = casaDelRio(a)
        // Continuar appears only once the history for this series has been loaded.
        StubBackend.settle(3000) { again.findViewById<View>(R.id.btnSeriesContinue).visibility == View.VISIBLE }
        assertTrue(again.findViewById<TextView>(R.id.tvSeriesContinueLabel).text.startsWith("Continuar"))
        // This click starts the player directly; no resume dialog is read.
        again.findViewById<View>(R.id.btnSeriesContinue).performClick()
        StubBackend.settle(100)
        val resume: Intent = shadowOf(a).nextStartedActivity
        assertEquals("http://iptv.example:8880/series/demo/demo1234/40002.mp4", resume.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        assertEquals("series", resume.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals(900, resume.getIntExtra(PlayerActivity.EXTRA_RESUME_SECONDS, -1))
    }
}
