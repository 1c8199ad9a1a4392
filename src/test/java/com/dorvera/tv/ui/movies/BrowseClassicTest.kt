/*
 * Drives the phone classic movie browse end to end through MainActivity. The test signs in with
 * the classic style, picks profile 1 and sets a PIN before starting the activity, then opens the
 * classic movies view. From there it checks the category column, the all-titles entry, the PIN
 * gate on the adult category, the category filter and the catalogue-wide content search, which
 * ends in a movie detail. Each wait is a StubBackend.settle call with a predicate, so the next
 * step runs only after the asynchronous load it depends on has landed.
 */
package com.dorvera.tv.ui.movies

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens
import com.dorvera.tv.Screens.texts
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.utils.ParentalGuard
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

/** Phone classic browse (view_movies_classic_m): category column with "TODOS", grid, searches, PIN-guarded categories. */
@RunWith(RobolectricTestRunner::class)
class BrowseClassicTest {
    /**
     * A getter rather than a stored value, so every read returns the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        // Clears the backend state before each test, so sign-ins, PINs and history from an earlier
        // test cannot leak into this one.
        StubBackend.reset()
    }

    /**
     * Passes 1920 by 6000 to Screens.laidOut, a tall box in which all six category rows can be
     * measured at once.
     */
    private fun laidOut(rv: RecyclerView) = Screens.laidOut(rv, 1920, 6000)
    /** The grid's titles, as its adapter holds them (removed cards may still be animating out). */
    private fun titles(rv: RecyclerView) = (rv.adapter as MovieAdapter).currentList.map { it.name }

    @Test fun classicBrowseListsCategoriesGridSearchesAndGuardsTheAdultOne() {
        StubBackend.signIn(style = "classic")
        val home = StubBackend.chooseProfile(1)
        ParentalGuard.setPin(app, "4321")
        val a = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        StubBackend.settle(1500)
        a.findViewById<View>(R.id.homeClassicMovies).performClick()
        val cats = a.findViewById<RecyclerView>(R.id.rvClassicMCategories)
        // Six items means the all-titles entry plus the five categories. The adult category is
        // listed here, and only opening it is guarded.
        StubBackend.settle(3000) { cats.adapter!!.itemCount == 6 }
        assertEquals(listOf("📋  TODOS LOS Películas", "Acción", "Adultos XXX", "Comedia", "Drama", "Infantil"), laidOut(cats).map { texts(it).single() })
        // The header total of 8 matches the 8 cards that the all-titles entry shows below, so the
        // adult title is counted in both.
        assertEquals("8 Películas", a.findViewById<TextView>(R.id.tvClassicMTotal).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llClassicMWelcome).visibility)

        val grid = a.findViewById<RecyclerView>(R.id.rvClassicMGrid)
        val count = a.findViewById<TextView>(R.id.tvClassicMContentCount)
        // Index 0 is the all-titles entry. Opening any entry hides the welcome panel.
        laidOut(cats)[0].performClick()
        StubBackend.settle(2000) { count.text == "8 títulos" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.llClassicMWelcome).visibility)
        assertEquals(8, titles(grid).size)

        // The adult category asks for the PIN; a wrong one leaves the grid as it was.
        laidOut(cats)[2].performClick(); StubBackend.settle(500)
        // The PIN prompt is found as the latest dialog shown. Typing four digits is enough to run
        // the check, and no button is pressed.
        val pin = ShadowDialog.getLatestDialog()
        pin.findViewById<EditText>(R.id.etPin).setText("1111"); StubBackend.settle(300)
        assertTrue(pin.isShowing)
        assertEquals("PIN incorrecto", pin.findViewById<TextView>(R.id.tvError).text)
        assertEquals("📋  TODOS LOS Películas", a.findViewById<TextView>(R.id.tvClassicMContentTitle).text)
        pin.findViewById<EditText>(R.id.etPin).setText("4321")
        // Only the right PIN closes the dialog and swaps the grid to the one adult title.
        StubBackend.settle(3000) { count.text == "1 títulos" && titles(grid).size == 1 }
        assertFalse(pin.isShowing)
        assertEquals("Adultos XXX", a.findViewById<TextView>(R.id.tvClassicMContentTitle).text)
        assertEquals(listOf("Noches Prohibidas XXX"), titles(grid))

        // Matching ignores case: "dra" keeps only "Drama", which shrinks the column from six
        // entries to one.
        a.findViewById<EditText>(R.id.etClassicMCatSearch).setText("dra")
        StubBackend.settle(300)
        assertEquals(1, cats.adapter!!.itemCount)
        assertEquals(listOf("Drama"), texts(laidOut(cats)[0]))
        // The content search looks through the whole catalogue, not just the open category.
        a.findViewById<EditText>(R.id.etClassicMContentSearch).setText("viaje")
        // "viaje" finds "El Último Viaje (2021)" even though the adult category is still open,
        // because the search spans the whole catalogue.
        StubBackend.settle(2000) { titles(grid) == listOf("El Último Viaje (2021)") }
        assertEquals(listOf("El Último Viaje (2021)"), titles(grid))
        laidOut(grid)[0].performClick()
        // Tapping a card sets the activity's movieDetailView, and the test waits on that field
        // rather than on a fixed delay.
        StubBackend.settle(2000) { a.movieDetailView != null }
        assertEquals("El Último Viaje (2021)", a.movieDetailView!!.findViewById<TextView>(R.id.tvDetailTitle).text)
    }
}
