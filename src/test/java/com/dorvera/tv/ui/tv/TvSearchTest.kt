/*
 * Tests the TV search tab of a signed-in TvMainActivity with a chosen profile: typing a query, the
 * result count and cards, the type filter tabs, and where a clicked card leads. Each step types
 * through type(), which sets the text and lets StubBackend settle for 500 ms, and then reads
 * views. cards() lays the result list out by hand so its cards exist as children before names()
 * reads them. StubBackend is reset and put in TV mode before each test.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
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

@RunWith(RobolectricTestRunner::class)
class TvSearchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    /** Logged in as demo, profile Papá chosen, catalogue synced; then the Search tab. */
    private fun searchTab(): TvMainActivity {
        StubBackend.signIn()
        StubBackend.chooseTvProfile()
        val a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tvTabSearch).performClick()
        // Switching tabs replaces the content, so the wait polls until the search field exists
        // instead of expecting it at once.
        assertTrue(StubBackend.settle(2000) { a.findViewById<View>(R.id.tvSearchInput) != null })
        return a
    }

    private fun type(a: Activity, q: String) { a.findViewById<EditText>(R.id.tvSearchInput).setText(q); StubBackend.settle(500) }
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun count(a: Activity) = a.findViewById<TextView>(R.id.tvSearchResultCount).text.toString()

    /**
     * The list is measured and laid out at 1600×900 by hand so its cards become attached children.
     * names() reads only those children, so a result outside that area would not be listed.
     */
    private fun cards(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.tvSearchResults).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1600, 900)
    }
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvCardName).text.toString() }

    @Test fun resultsAcrossTypesFiltersAndClicksOpenPlayerOrDetail() {
        val a = searchTab()
        type(a, "la")
        // "la" matches one movie and one series, and the count covers both types together.
        assertEquals("2 resultados", count(a))
        assertEquals(listOf("La Carta (2017)", "La Casa del Río"), names(cards(a)))
        // A movie plays at once; a series opens its detail.
        cards(a).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, play.component?.className)
        // A movie card starts the player with the movie's own stream and is_live false. The
        // default of true makes a missing extra fail.
        assertTrue(play.getStringExtra("stream_url")!!.endsWith("/2007.avi"))
        assertFalse(play.getBooleanExtra("is_live", true))
        cards(a).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The series click is given time to settle before the started intent is read.
        StubBackend.settle(300)
        assertEquals(TvSeriesDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        a.findViewById<View>(R.id.tvSearchTabSeries).performClick(); StubBackend.settle(500)
        assertEquals(listOf("La Casa del Río"), names(cards(a)))
        a.findViewById<View>(R.id.tvSearchTabMovies).performClick(); StubBackend.settle(500)
        assertEquals(listOf("La Carta (2017)"), names(cards(a)))
        // No channel matches: the no-result state, with the filters still there to change.
        a.findViewById<View>(R.id.tvSearchTabLive).performClick(); StubBackend.settle(500)
        assertTrue(shown(a, R.id.tvSearchNoResults))
        assertTrue(shown(a, R.id.tvSearchTabs))
        // The live filter stays selected while the query changes, so "Fútbol" now lists only the
        // channel Fútbol Max.
        type(a, "Fútbol")
        assertEquals(listOf("Fútbol Max"), names(cards(a)))
        cards(a).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val live = shadowOf(a).nextStartedActivity
        // The default of false makes a missing is_live extra fail.
        assertTrue(live.getBooleanExtra("is_live", false))
        assertTrue(live.getStringExtra("stream_url")!!.endsWith("/104.ts"))
    }

    @Test fun underTwoCharactersNothingIsSearchedAndAnUnknownWordShowsNoResults() {
        val a = searchTab()
        assertTrue(shown(a, R.id.tvSearchEmptyState))
        type(a, "l")
        // A one-character query leaves the result list without an adapter, which shows that no
        // search ran.
        assertEquals(null, a.findViewById<RecyclerView>(R.id.tvSearchResults).adapter)
        assertFalse(shown(a, R.id.tvSearchNoResults))
        type(a, "zzqx")
        assertTrue(shown(a, R.id.tvSearchNoResults))
        assertFalse(shown(a, R.id.tvSearchResults))
        // The no-results text quotes the query exactly as typed.
        assertEquals("para \"zzqx\"", a.findViewById<TextView>(R.id.tvSearchNoResultsQuery).text.toString())
        // Clearing the query returns to the empty state and hides the type tabs, unlike a query
        // with no results, which keeps them.
        type(a, "")
        assertTrue(shown(a, R.id.tvSearchEmptyState))
        assertFalse(shown(a, R.id.tvSearchNoResults))
        assertFalse(shown(a, R.id.tvSearchTabs))
    }
}
