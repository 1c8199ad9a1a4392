/*
 * Drives the series tab of TvMainActivity after StubBackend has signed in and chosen a profile,
 * reading the leanback rows through Screens.tvRows and tvRowHolder. Row titles and category chips
 * open the category panel, and the helpers read its grid, title, count and search field. awaitGrid
 * waits for the count label, and laidOut gives the grid a size so its cards exist. Back closes the
 * panel, and clicking a card starts TvSeriesDetailActivity, which StubBackend.started captures.
 */
package com.dorvera.tv.ui.tv

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Playback.texts
import com.dorvera.tv.Screens.tvRowHolder
import com.dorvera.tv.Screens.tvRows
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.local.SeriesEntity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TV series tab (modern): rows from the synced catalogue, row titles and chips opening the category grid, its search, the detail. */
@RunWith(RobolectricTestRunner::class)
class TvSeriesTabTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: TvMainActivity

    @Before fun openSeriesTab() {
        StubBackend.reset()
        StubBackend.tvMode()
        StubBackend.signIn()
        StubBackend.chooseTvProfile()
        main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvTabSeries).performClick()
        // Drama is the last row, so once it appears all rows are built. check throws and fails the
        // test if they are not built within 6 s.
        check(StubBackend.settle(6000) { titles().contains("Drama") })
    }

    @Test fun rowsComeFromTheCatalogueAndRowTitlesOpenTheRecentAndFavouriteGrids() {
        // The first row has an empty title. From index 6 on come the catalogue's categories, in
        // name order here.
        assertEquals(listOf("", "Top 10 Series", "Continuar viendo", "Mis favoritos", "Recién agregadas", "Categorías",
            "Adultos +18", "Animación", "Comedia", "Drama"), titles())
        // Index 3 is "Mis favoritos", which holds the one favourite series.
        assertEquals(listOf("La Casa del Río"), rows()[3].items.map { (it as SeriesEntity).name })

        // The row title "Recién agregadas" stands for "__recent__": every series, newest first.
        rowTitle(4).performClick()
        assertEquals("4 series", awaitGrid("Recién agregadas"))
        assertEquals(listOf("La Casa del Río", "Vecinos al Límite", "Aventuras en el Espacio", "Secretos de Alcoba +18"), gridNames())
        // Back closes the panel instead of leaving the tab, and the settle waits until the panel
        // is gone.
        main.onBackPressed()
        StubBackend.settle(500) { panel().visibility == View.GONE }
        assertEquals(View.GONE, panel().visibility)

        // "Mis favoritos" stands for "__favorites__": the backend's series favourites of profile 1.
        rowTitle(3).performClick()
        assertEquals("1 series", awaitGrid("Mis favoritos"))
        assertEquals(listOf("La Casa del Río"), gridNames())
    }

    @Test fun categoryChipOpensItsGridWhoseSearchFiltersAndWhoseSeriesOpensTheDetail() {
        val chips = rowList(5)
        // Chips are found by their text, so the test does not depend on their order in the row.
        val comedia = (0 until chips.childCount).map { chips.getChildAt(it) }.first { texts(it).contains("Comedia") }
        comedia.performClick()
        assertEquals("1 series", awaitGrid("Comedia"))
        assertEquals(listOf("Vecinos al Límite"), gridNames())

        main.onBackPressed()
        StubBackend.settle(500)
        rowTitle(4).performClick()
        assertEquals("4 series", awaitGrid("Recién agregadas"))
        // The upper-case query still finds "Aventuras en el Espacio", so the grid search ignores
        // case.
        panel().findViewById<EditText>(R.id.tvSeriesCatSearch).setText("ESPACIO")
        StubBackend.settle(200)
        assertEquals(listOf("Aventuras en el Espacio"), gridNames())
        // After filtering, the first card is the only match, so its click must open series 3003.
        laidOut(grid()).getChildAt(0).performClick()
        val detail = StubBackend.started(3000)
        assertEquals(TvSeriesDetailActivity::class.java.name, detail.component!!.className)
        // A default of 0 makes a missing series_id fail.
        assertEquals(3003, detail.getIntExtra("series_id", 0))
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun content() = main.findViewById<VerticalGridView>(R.id.tvSeriesContent)

    private fun rows() = tvRows(content())

    private fun titles() = rows().map { it.title }

    private fun rowHolder(index: Int) = tvRowHolder(content(), index)

    private fun rowTitle(index: Int): View = rowHolder(index).itemView.findViewById(R.id.tvRowTitleContainer)

    /**
     * Waits until the first item is bound, so the chips exist as children before the caller
     * searches them.
     */
    private fun rowList(index: Int): RecyclerView {
        val list = rowHolder(index).itemView.findViewById<RecyclerView>(R.id.rvRowItems)
        StubBackend.settle(300) { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    private fun panel() = main.findViewById<ViewGroup>(R.id.tvSeriesCatDetailPanel)
    private fun grid() = panel().findViewById<RecyclerView>(R.id.tvSeriesCatGrid)

    /** Waits for the category grid to load; checks its title and returns its count label. */
    private fun awaitGrid(title: String): String {
        // Yields "" while the panel has no count view yet, so the wait keeps polling instead of
        // throwing.
        val count = { panel().findViewById<TextView>(R.id.tvSeriesCatCount)?.text?.toString() ?: "" }
        // The label counts as loaded only once it ends in " series", for example "4 series".
        StubBackend.settle(3000) { count().endsWith(" series") }
        assertEquals(View.VISIBLE, panel().visibility)
        assertEquals(title, panel().findViewById<TextView>(R.id.tvSeriesCatTitle).text.toString())
        return count()
    }

    private fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
        // 3000 px of height lets every card of these grids be laid out, so gridNames sees the
        // whole list and not only the first screen.
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 3000)
    }

    private fun gridNames(): List<String> = laidOut(grid()).let { g ->
        (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.tvCardName).text.toString() }
    }

}
