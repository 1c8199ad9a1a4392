/*
 * Robolectric tests for the modern TV movies tab. The setup signs in, chooses the profile, builds
 * TvMainActivity, opens the Movies tab and waits until the last category row has loaded. The tests
 * read the rows of the VerticalGridView through Screens.tvRows, check the row order and the hero,
 * then open a category chip into the side panel, whose grid filters by search, opens a movie's
 * detail and closes on back.
 */
package com.dorvera.tv.ui.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens.tvRowHolder
import com.dorvera.tv.Screens.tvRows
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.model.Recommendation
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TV movies tab (modern): hero, rows, category chips, side panel and category grid with search. */
@RunWith(RobolectricTestRunner::class)
class TvMoviesTabTest {
    /**
     * Read fresh from RuntimeEnvironment; tvMode() uses it to reach the UiModeManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in openMoviesTab before each test; every helper reads its views from it.
     */
    private lateinit var main: TvMainActivity

    /**
     * Uses the class's own tvMode() rather than StubBackend's. The wait runs until "Infantil"
     * appears because it is the last row, so all the rows exist once it shows.
     */
    @Before fun openMoviesTab() {
        StubBackend.reset()
        tvMode()
        StubBackend.signIn()
        StubBackend.chooseTvProfile()
        main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvTabMovies).performClick()
        check(StubBackend.settle(6000) { titles().contains("Infantil") })
    }

    @Test fun tabShowsHeroAndRowsInOrder() {
        assertEquals(
            listOf("", "Top 10 Películas", "Continuar viendo", "Mis favoritos", "Recién agregadas", "Categorías",
                "Acción", "Adultos XXX", "Comedia", "Drama", "Infantil"),
            titles()
        )
        // Row 1 is the Top 10 row; its first recommendation is the movie the hero shows.
        val top10 = rows()[1].items
        val hero = main.findViewById<TextView>(R.id.tvMoviesHeroTitle)
        assertEquals((top10[0] as Recommendation).contentName, hero.text.toString())
        // Row 3, "Mis favoritos", holds MovieEntity items; the profile's only favourite movie is
        // "Horizonte (2023)".
        assertEquals(listOf("Horizonte (2023)"), rows()[3].items.map { (it as com.dorvera.tv.data.local.MovieEntity).name })
    }

    @Test fun categoryChipOpensGridWhoseSearchFiltersAndWhoseMovieOpensDetail() {
        // Row 5 is "Categorías", whose chip at position 0 is "Acción".
        rowList(5).findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // chip "Acción"
        // The result of the wait is not checked; the panel assertions that follow fail instead if
        // the grid never fills.
        StubBackend.settle(1500) { catGrid()?.adapter?.itemCount == 2 }
        val panel = main.findViewById<ViewGroup>(R.id.tvMoviesCatDetailPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Acción", panel.findViewById<TextView>(R.id.tvMoviesCatTitle).text.toString())
        // The count text matches the two movies awaited in the grid.
        assertEquals("2 películas", panel.findViewById<TextView>(R.id.tvMoviesCatCount).text.toString())

        // "fuego" leaves one of the two Acción movies, 2002, whose card opens its detail below.
        panel.findViewById<EditText>(R.id.tvMoviesCatSearch).setText("fuego")
        StubBackend.settle(300)
        val grid = catGrid()!!
        assertEquals(1, grid.adapter!!.itemCount)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        StubBackend.settle(300)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(TvMovieDetailActivity::class.java.name, next.component!!.className)
        assertEquals(2002, next.getIntExtra("stream_id", 0))

        // Back closes the category panel and stays on the tab.
        main.onBackPressed()
        StubBackend.settle(500)
        assertEquals(View.GONE, panel.visibility)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun tvMode() {
        // Screen qualifiers for a 960 × 540 dp landscape television configuration.
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
        // Also sets the UiModeManager to television, for code that checks the UI mode rather than
        // resource qualifiers.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    private fun content() = main.findViewById<VerticalGridView>(R.id.tvMoviesContent)

    private fun rows() = tvRows(content())

    private fun titles() = rows().map { it.title }

    /**
     * The bound holder of the row at that index, through Screens.tvRowHolder.
     */
    private fun rowHolder(index: Int) = tvRowHolder(content(), index)

    /**
     * Waits up to 300 ms for the row's first card holder, but returns the list even if it never
     * appears, so callers' !! is where a missing card fails.
     */
    private fun rowList(index: Int): RecyclerView {
        val list = rowHolder(index).itemView.findViewById<RecyclerView>(R.id.rvRowItems)
        StubBackend.settle(300) { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /**
     * Null until a category chip has opened the panel that contains the grid.
     */
    private fun catGrid(): RecyclerView? = main.findViewById(R.id.tvMoviesCatGrid)
}
