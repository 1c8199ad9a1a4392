/*
 * Robolectric tests that drive the classic TV home into its Movies and Series browsers against
 * StubBackend and check what the screens show. Each test calls open(), which signs in with the
 * classic style, picks a profile, builds TvMainActivity and clicks a home button. The helpers then
 * lay out the RecyclerViews by hand, read card and category texts, click rows and answer the PIN
 * dialog. Every helper reads from the activity field `a`, so open() must run before any of them.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** TV classic Movies and Series: category list with counts, 5-column grid, content search, PIN-guarded adult entries. */
@RunWith(RobolectricTestRunner::class)
class TvClassicBrowseTest {
    /**
     * Read fresh from RuntimeEnvironment on each access; shadowOf(app) is where activities started
     * by the screens are queued.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(), and every helper reads views from it, so a test that uses a helper
     * before open() fails on an uninitialised lateinit.
     */
    private lateinit var a: TvMainActivity

    /**
     * Runs before every test, so the backend state and TV mode left by one test never carry over
     * to the next.
     */
    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    /** Classic style, profile [id] chosen, then the classic home's [button]; [before] runs once the profile is active. */
    private fun open(button: Int, catList: Int, id: Int = 1, name: String = "Papá", before: suspend (SessionManager) -> Unit = {}) {
        // The SessionManager returned here is the one handed to `before`, so seeding done there
        // acts on the signed-in session.
        val sm = StubBackend.signIn(style = "classic")
        StubBackend.chooseTvProfile(id, name)
        // `before` is a suspend lambda, hence runBlocking; it runs after the profile is chosen but
        // before the activity exists, so its changes are already there when the screens first
        // load.
        runBlocking { before(sm) }
        a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        // check throws if the button has not appeared within 2000 ms, which stops the test here
        // instead of failing later on a null view.
        check(StubBackend.settle(2000) { a.findViewById<View>(button) != null })
        a.findViewById<View>(button).performClick()
        // Waits until at least six category rows are laid out; both lists seen in these tests have
        // more than six rows, so this means the list has loaded.
        check(StubBackend.settle(3000) { rowsOf(catList).size >= 6 })
    }

    @Test fun moviesListCategoriesWithCountsAndAFiveColumnGridWhoseSearchAndCardsWork() {
        open(R.id.tvClassicBtnMovies, R.id.tvClassicCatList)
        // cats() joins each name with its count, so "Continuar viendo 1" is name plus count, while
        // "Recién agregadas" shows no count and its trailing space is trimmed.
        assertEquals(listOf("Continuar viendo 1", "Recién agregadas", "Mis favoritos 1", "Acción 2", "Adultos XXX 1",
            "Comedia 2", "Drama 2", "Infantil 1"), cats(R.id.tvClassicCatList))
        // Only the five genre categories are counted, not the three special rows, and their counts
        // add up to the movie total: 2 + 1 + 2 + 2 + 1 = 8.
        assertEquals("8 películas · 5 categorías", text(R.id.tvClassicTotal))

        // pick() only clicks and waits 300 ms, so awaitCount() is needed to wait for the loading
        // text to be replaced.
        pick(R.id.tvClassicCatList, "Continuar viendo")
        assertEquals("1 películas", awaitCount(R.id.tvClassicContentCount))
        assertEquals(listOf("El Último Viaje (2021)"), names(R.id.tvClassicGrid))

        pick(R.id.tvClassicCatList, "Recién agregadas")
        assertEquals("8 películas", awaitCount(R.id.tvClassicContentCount))
        // Opening a category hides the welcome panel, which the adult test below expects to stay
        // visible after a wrong PIN.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvClassicWelcome).visibility)
        // Cards laid out in a grid: the first five share one top edge and the sixth starts lower,
        // which proves exactly five columns.
        val tops = rowsOf(R.id.tvClassicGrid).map { it.top }
        assertEquals(listOf(tops[0], tops[0], tops[0], tops[0], tops[0]), tops.take(5))
        assertTrue(tops[5] > tops[0])

        // The lowercase query "viaje" still matches "El Último Viaje", so the content filter
        // ignores case.
        a.findViewById<EditText>(R.id.tvClassicContentSearch).setText("viaje")
        StubBackend.settle(200)
        assertEquals(listOf("El Último Viaje (2021)"), names(R.id.tvClassicGrid))
        rowsOf(R.id.tvClassicGrid)[0].performClick()
        // Waits up to 3000 ms for the next started activity and returns its intent.
        val detail = StubBackend.started(3000)
        assertEquals(TvMovieDetailActivity::class.java.name, detail.component!!.className)
        // The card passes the movie's stream id, 2001, as an int extra.
        assertEquals(2001, detail.getIntExtra("stream_id", 0))
    }

    @Test fun seriesListCategoriesWithCountsContinueResolvesTheWatchedSeriesAndSearchOpensTheDetail() {
        open(R.id.tvClassicBtnSeries, R.id.tvClassicSeriesCatList)
        assertEquals(listOf("Continuar viendo 1", "Recién agregadas", "Mis favoritos 1", "Adultos +18 1", "Animación 1",
            "Comedia 1", "Drama 1"), cats(R.id.tvClassicSeriesCatList))
        // Four series over four genre categories, one in each: 1 + 1 + 1 + 1 = 4.
        assertEquals("4 series · 4 categorías", text(R.id.tvClassicSeriesTotal))

        pick(R.id.tvClassicSeriesCatList, "Continuar viendo")
        assertEquals("1 series", awaitCount(R.id.tvClassicSeriesContentCount))
        assertEquals(listOf("La Casa del Río"), names(R.id.tvClassicSeriesGrid))

        pick(R.id.tvClassicSeriesCatList, "Recién agregadas")
        assertEquals("4 series", awaitCount(R.id.tvClassicSeriesContentCount))
        // "vec" matches "Vecinos al Límite" from its first letters, again without regard to case.
        a.findViewById<EditText>(R.id.tvClassicSeriesContentSearch).setText("vec")
        StubBackend.settle(200)
        assertEquals(listOf("Vecinos al Límite"), names(R.id.tvClassicSeriesGrid))
        rowsOf(R.id.tvClassicSeriesGrid)[0].performClick()
        val detail = StubBackend.started(3000)
        assertEquals(TvSeriesDetailActivity::class.java.name, detail.component!!.className)
        // The series detail gets the id as "series_id", not "stream_id" as in the movie grid.
        assertEquals(3002, detail.getIntExtra("series_id", 0))
    }

    /**
     * A wrong PIN leaves the dialog open and the grid closed; the accepted one opens the category.
     * The same guard applies to an adult title reached through another category and to the series
     * adult category.
     */
    @Test fun adultCategoriesAndAnAdultTitleAskForThePinAndStayClosedOnAWrongOne() {
        open(R.id.tvClassicBtnMovies, R.id.tvClassicCatList)
        pick(R.id.tvClassicCatList, "Adultos XXX")
        val pin = enterPin("1111")
        assertEquals("PIN incorrecto", pin.findViewById<TextView>(R.id.tvPinError).text.toString())
        // After the wrong PIN the welcome panel is still showing, so no category content was
        // opened.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvClassicWelcome).visibility)
        assertNotEquals("Adultos XXX", text(R.id.tvClassicContentTitle))
        enterPin("0000")
        assertEquals("1 películas", awaitCount(R.id.tvClassicContentCount))
        assertEquals(listOf("Noches Prohibidas XXX"), names(R.id.tvClassicGrid))

        // The same title among "Recién agregadas": its detail opens only after the PIN.
        pick(R.id.tvClassicCatList, "Recién agregadas")
        // The count text is only awaited here, not checked; it makes sure the grid is filled
        // before a card is searched for.
        awaitCount(R.id.tvClassicContentCount)
        // first throws if the adult title is not among the laid-out cards, so this also checks
        // that "Recién agregadas" lists it.
        rowsOf(R.id.tvClassicGrid).first { it.findViewById<TextView>(R.id.tvCardName).text == "Noches Prohibidas XXX" }.performClick()
        enterPin("1111")
        // Nothing was started, so the wrong PIN kept the detail screen from opening.
        assertNull(shadowOf(app).nextStartedActivity)

        // Series: the adult category (29) is guarded the same way.
        ShadowDialog.getLatestDialog().dismiss()
        // Back returns from the movies browser to the classic home, where the Series button lives.
        a.onBackPressed()
        // Unlike open(), the results of these two waits are not checked; the next lines assume the
        // button and the list are there.
        StubBackend.settle(1000) { a.findViewById<View>(R.id.tvClassicBtnSeries) != null }
        a.findViewById<View>(R.id.tvClassicBtnSeries).performClick()
        StubBackend.settle(3000) { rowsOf(R.id.tvClassicSeriesCatList).size >= 6 }
        pick(R.id.tvClassicSeriesCatList, "Adultos +18")
        enterPin("1111")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvClassicSeriesWelcome).visibility)
        // The series grid stays empty after the wrong PIN, so no adult series reached it.
        assertEquals(0, a.findViewById<RecyclerView>(R.id.tvClassicSeriesGrid).adapter!!.itemCount)
    }

    /**
     * A favourite whose id the catalogue does not hold still counts in the category list, but the
     * grid it opens is empty.
     */
    @Test fun aFavouriteNoLongerInTheCatalogueOpensAnEmptyGrid() {
        // Profile Mamá has no series favourites; one is added for a series the catalogue no longer has.
        open(R.id.tvClassicBtnSeries, R.id.tvClassicSeriesCatList, 2, "Mamá") { sm ->
            AppRepository(sm).toggleFavorite("3999", "series", "Serie retirada", null)
        }
        // Mamá has no series in progress, so there is no "Continuar viendo" row and the list
        // starts with "Recién agregadas".
        assertEquals(listOf("Recién agregadas", "Mis favoritos 1"), cats(R.id.tvClassicSeriesCatList).take(2))
        pick(R.id.tvClassicSeriesCatList, "Mis favoritos")
        // "0 series" shows that the orphan favourite is dropped when the grid is built, even
        // though the category count above includes it.
        assertEquals("0 series", awaitCount(R.id.tvClassicSeriesContentCount))
        assertEquals("Mis favoritos", text(R.id.tvClassicSeriesContentTitle))
        // The welcome panel is hidden even though the grid is empty, so an empty category still
        // counts as opened.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvClassicSeriesWelcome).visibility)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.tvClassicSeriesGrid).adapter!!.itemCount)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Measures and lays out the list at a fixed 1920 × 4000 so that it creates its child views,
     * then returns those children. Only rows that fit in that area are returned, and a missing
     * view gives an empty list, so settle predicates can poll before the screen exists.
     */
    private fun rowsOf(id: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(id) ?: return emptyList()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1920, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Name and count are joined with a space and trimmed, so a row without a count reads as its
     * bare name.
     */
    private fun cats(id: Int) = rowsOf(id).map {
        "${it.findViewById<TextView>(R.id.tvCatName).text} ${it.findViewById<TextView>(R.id.tvCatCount).text}".trim()
    }

    /**
     * The card titles in layout order, as shown on the grid.
     */
    private fun names(id: Int) = rowsOf(id).map { it.findViewById<TextView>(R.id.tvCardName).text.toString() }

    /**
     * Clicks the first row whose name matches exactly, and throws if none matches. It then waits
     * 300 ms without a condition, so callers that need loaded content must wait again.
     */
    private fun pick(list: Int, name: String) {
        rowsOf(list).first { it.findViewById<TextView>(R.id.tvCatName).text == name }.performClick()
        StubBackend.settle(300)
    }

    /**
     * Waits up to 3000 ms for the text to be neither empty nor "Cargando...". It returns the text
     * whether or not the wait succeeded, so a timeout shows up as a mismatch in the caller's
     * assertEquals.
     */
    private fun awaitCount(id: Int): String {
        StubBackend.settle(3000) { text(id).let { it != "Cargando..." && it.isNotEmpty() } }
        return text(id)
    }

    /**
     * Works on the latest dialog, which must be showing, types the value and presses unlock. It
     * then asserts that the dialog closed for "0000" and is still open for any other value, and
     * returns the dialog so its error text can be read.
     */
    private fun enterPin(value: String) = ShadowDialog.getLatestDialog().also { d ->
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etPinInput).setText(value)
        d.findViewById<View>(R.id.btnPinUnlock).performClick()
        StubBackend.settle(300)
        assertEquals(value != "0000", d.isShowing)
    }
}
