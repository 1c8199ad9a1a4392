/*
 * Robolectric tests for the TV home in its modern and classic styles. start() signs in with the
 * given style, picks the default profile and builds TvMainActivity. The helpers read the home's
 * rows through Screens.tvRows, bind a single row off-screen to reach its first card, and poll for
 * the next started activity because lookups finish on other threads. The modern test follows the
 * hero rotation and card navigation; the classic test checks the header, the native hero layer and
 * that each button opens its screen and back returns to the home.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens.tvRows
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.sync.SyncActivity
import com.dorvera.tv.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Each test relies on setUp resetting StubBackend and switching to TV mode before start() runs.
 */
@RunWith(RobolectricTestRunner::class)
class TvHomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    /** Logged in as demo, profile Papá chosen, catalogue synced, as TvProfilesActivity leaves it; then TvMainActivity. */
    private fun start(style: String): TvMainActivity {
        StubBackend.signIn(style = style)
        StubBackend.chooseTvProfile()
        return Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
    }

    /**
     * The modern home's vertical list of rows; the classic style has no such list, so only the
     * modern test uses it.
     */
    private fun home(a: Activity): RecyclerView = a.findViewById(R.id.tvRvContent)

    /**
     * The first row has an empty title; it is the hero row.
     */
    private fun rowTitles(a: Activity): List<String> = tvRows(home(a)).map { it.title }

    /** The first card of a row, bound as the grid binds it when the row scrolls into view. */
    private fun firstCard(a: Activity, title: String): View {
        val rv = home(a)
        val adapter = rv.adapter as TvRowAdapter
        val pos = rowTitles(a).indexOf(title)
        val holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(pos)).also { adapter.onBindViewHolder(it, pos) }
        val cards = holder.itemView.findViewById<RecyclerView>(R.id.rvRowItems).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1920, 400)
        }
        return cards.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * Null when the hero title view is missing or not yet in place.
     */
    private fun heroTitle(a: Activity) = a.findViewById<TextView>(R.id.tvHeroTitle)?.text?.toString()

    /** The next activity the home started, waiting for lookups that finish on other threads. */
    private fun opened(a: Activity): Intent {
        // The predicate stores the polled intent, so the value that ended the wait is the one
        // returned. If nothing is started within 3000 ms, next stays null and the !! throws.
        var next: Intent? = null
        StubBackend.settle(3000) { next = shadowOf(a).nextStartedActivity; next != null }
        return next!!
    }

    @Test fun heroRotatesAndRowsAndCardsOpenTheirScreens() {
        val a = start("modern")
        val rows = listOf("", "Top 10 Películas", "Top 10 Series", "Continuar viendo", "Últimas películas", "Últimas series")
        // The message argument prints the current titles if the rows never match.
        assertTrue(rowTitles(a).toString(), StubBackend.settle(6000) { rowTitles(a) == rows })
        // The hero shows the best-rated banner recommendation, then turns to the next one.
        assertTrue(StubBackend.settle(2000) { heroTitle(a) == "Horizonte (2023)" })
        a.findViewById<View>(R.id.tvBtnPlay).performClick()
        opened(a).let { assertEquals(TvMovieDetailActivity::class.java.name, it.component?.className); assertEquals(2006, it.getIntExtra("stream_id", -1)) }
        // Advances the main looper clock by 10 s so the hero's timer fires and rotation can be
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After the rotation the hero shows the next recommendation, a series.
        assertTrue(StubBackend.settle(1000) { heroTitle(a) == "La Casa del Río" })

        firstCard(a, "Top 10 Series").performClick()
        opened(a).let { assertEquals(TvSeriesDetailActivity::class.java.name, it.component?.className); assertEquals(3001, it.getIntExtra("series_id", -1)) }
        // The newest stream id first (2008 is the adult title, hidden for the profile): La Carta.
        firstCard(a, "Últimas películas").performClick()
        opened(a).let { assertEquals(TvMovieDetailActivity::class.java.name, it.component?.className); assertEquals(2007, it.getIntExtra("stream_id", -1)) }
        // Continuar viendo resumes through the detail of the title watched last (movie 2001).
        firstCard(a, "Continuar viendo").performClick()
        opened(a).let { assertEquals(TvMovieDetailActivity::class.java.name, it.component?.className); assertEquals(2001, it.getIntExtra("stream_id", -1)) }
    }

    /**
     * The classic home hides the nav bar; every screen opened from its buttons shows it, and back
     * returns to the home.
     */
    @Test fun classicHomeShowsHeaderClockHeroLayerAndItsButtons() {
        val a = start("classic")
        assertTrue(StubBackend.settle(2000) { a.findViewById<View>(R.id.tvClassicBtnLive) != null })
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNavBar).visibility)
        // The header shows the name stored in SessionManager.
        assertEquals(SessionManager(app).getAppName(), a.findViewById<TextView>(R.id.tvClassicAppName).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvClassicClock).text.isNotBlank())
        // The background WebView is replaced by the native hero layer, which fills with a recommendation.
        val root = a.findViewById<ViewGroup>(R.id.tvContentFrame)
        assertNull(root.findViewById<WebView>(R.id.tvClassicBg))
        // The hero layer's title is found by its view tag, not by an id.
        val heroTitle = { root.findViewWithTag<TextView>("classic358.title")?.text?.toString() }
        // Allows up to 8000 ms, the longest wait in these tests, for the hero to fill.
        assertTrue(heroTitle().toString(), StubBackend.settle(8000) { heroTitle() == "Horizonte (2023)" })

        a.findViewById<View>(R.id.tvClassicBtnSync).performClick()
        // Read at once with no polling, so the sync button starts SyncActivity directly on the
        // click.
        assertEquals(SyncActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Pairs each home button with a view that exists only on the screen it opens.
        val buttons = listOf(R.id.tvClassicBtnLive to R.id.tvLiveCategories, R.id.tvClassicBtnMovies to R.id.tvClassicCatList, R.id.tvClassicBtnSeries to R.id.tvClassicSeriesCatList,
            R.id.tvClassicBtnSearch to R.id.tvSearchInput, R.id.tvClassicBtnAccount to R.id.tvAccountUserName)
        for ((button, inside) in buttons) {
            a.findViewById<View>(button).performClick()
            // The screen on show is the content frame's first child, so the view is searched there
            // and not in the whole activity.
            assertTrue("button $button", StubBackend.settle(2000) { root.getChildAt(0)?.findViewById<View>(inside) != null })
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNavBar).visibility)
            a.onBackPressed()
            // Waiting for the home's Live button again ensures the next button in the loop can be
            // found and clicked.
            assertTrue(StubBackend.settle(2000) { root.getChildAt(0)?.findViewById<View>(R.id.tvClassicBtnLive) != null })
        }
    }
}
