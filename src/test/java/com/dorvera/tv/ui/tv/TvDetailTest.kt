/*
 * Drives the TV movie and series detail screens under Robolectric against StubBackend. Each test
 * calls the screen's start() from the main TV activity, takes the intent that StubBackend recorded
 * as started, and builds the detail activity from it. Asynchronous loads are waited for with
 * StubBackend.settle and a condition. The tests then check the text shown, the favourite icon's
 * tint, the similar and episode lists, and the extras of the next intent started. setUp runs
 * reset, TV mode, sign-in and profile choice before TvMainActivity is built, and the session from
 * signIn feeds the cache and repository helpers.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** TV movie and series detail screens, opened through their start() entry as the TV screens do. */
@RunWith(RobolectricTestRunner::class)
class TvDetailTest {
    /**
     * A getter, so each use reads the application Robolectric holds for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp from signIn and shared by cache() and favourites(), so both act for the same
     * signed-in session.
     */
    private lateinit var sm: SessionManager
    /**
     * Serves as the host activity whose start() calls the tests record through
     * StubBackend.started().
     */
    private lateinit var main: TvMainActivity

    @Before fun setUp() {
        StubBackend.reset()
        StubBackend.tvMode()
        sm = StubBackend.signIn()
        StubBackend.chooseTvProfile()
        main = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        // Gives work queued while TvMainActivity was set up 500 ms to run before a test opens
        // other screens.
        StubBackend.settle(500)
    }

    /**
     * Compared by equality against the icon's colorFilter. The tests show red after a favourite is
     * added and white after it is removed or when there is none.
     */
    private val red = PorterDuffColorFilter(0xFFEF4444.toInt(), PorterDuff.Mode.SRC_ATOP)
    private val white = PorterDuffColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP)
    /**
     * Builds a fresh repository on each call, on the test's session, to fetch catalogue items by
     * id for start().
     */
    private fun cache() = CacheRepository(app, XtreamService(sm))
    /**
     * Blocks on the backend call. The cast throws if the call did not succeed, which fails the
     * test. A null list counts as empty, and only ids of the given type are kept, so "movie"
     * yields ["2001"] once the test's click has added it.
     */
    private fun favourites(type: String) = runBlocking {
        (AppRepository(sm).getFavorites() as Result.Success).data.favorites.orEmpty().filter { it.contentType == type }.map { it.contentId }
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Measures and lays out at exactly 1920×600 so view holders exist for the first positions;
     * without this the callers' findViewHolderForAdapterPosition(...)!! would throw.
     */
    private fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1920, 600)
    }

    @Test fun movieDetailShowsDataAndSynopsisTogglesFavouriteListsSimilarAndResumesPlayback() {
        TvMovieDetailActivity.start(main, runBlocking { cache().getMoviesByIds(listOf("2001")) }.single())
        // Opened without the catalogue's plot, so the synopsis shown can only come from get_vod_info.
        val intent = StubBackend.started().apply { removeExtra("plot") }
        // Builds the detail screen from the recorded intent with the plot extra already removed.
        val d = Robolectric.buildActivity(TvMovieDetailActivity::class.java, intent).setup().get()
        assertEquals("El Último Viaje (2021)", text(d, R.id.tvMovieDetailTitle))
        assertEquals("★ 7.8", text(d, R.id.tvMovieDetailRating))
        assertEquals("2021", text(d, R.id.tvMovieDetailYear))
        assertEquals("Acción, Aventura", text(d, R.id.tvMovieDetailGenre))
        val synopsis = "Un piloto retirado acepta una última misión a través del desierto."
        // settle with a condition waits up to the given milliseconds and returns whether the
        // condition held, so a timeout fails the assertTrue.
        assertTrue(StubBackend.settle(3000) { text(d, R.id.tvMovieDetailPlot) == synopsis })
        // History holds 1830 s of this movie: the delete button shows.
        assertTrue(StubBackend.settle(2000) { d.findViewById<View>(R.id.tvMovieDetailBtnDelete).visibility == View.VISIBLE })

        val favIcon = d.findViewById<ImageView>(R.id.tvMovieDetailFavIcon)
        // Starts white because 2001 is not yet a favourite. The click below turns it red, and
        // favourites() then confirms that the backend holds the id.
        assertTrue(StubBackend.settle(2000) { favIcon.colorFilter == white })
        d.findViewById<View>(R.id.tvMovieDetailBtnFav).performClick()
        assertTrue(StubBackend.settle(2000) { favIcon.colorFilter == red })
        assertTrue(favourites("movie").contains("2001"))

        // Similar: the other movie of its category; a card opens that movie's detail.
        val similar = d.findViewById<RecyclerView>(R.id.tvMovieDetailSimilarRv)
        // Waits for the list to be visible and to hold at least one card, since either alone could
        // pass before the data arrives.
        assertTrue(StubBackend.settle(3000) { similar.visibility == View.VISIBLE && (similar.adapter?.itemCount ?: 0) > 0 })
        // Tapping the first card should start another movie detail screen. started(3000) waits up
        // to 3 s for that intent.
        laidOut(similar).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        StubBackend.started(3000).let {
            assertEquals(TvMovieDetailActivity::class.java.name, it.component!!.className)
            assertEquals(2002, it.getIntExtra("stream_id", 0))
        }

        d.findViewById<View>(R.id.tvMovieDetailBtnPlay).performClick()
        // With saved progress, Play first shows an AlertDialog. Its positive button is taken as
        // the resume choice, which the extras below confirm.
        assertTrue(StubBackend.settle(3000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val player = StubBackend.started(2000)
        assertEquals(TvPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("2001", player.getStringExtra("content_id"))
        // The 1830 s stored in history for this movie is handed to the player as the resume point.
        assertEquals(1830, player.getIntExtra("resume_seconds", 0))
        assertTrue(player.getStringExtra("stream_url")!!.endsWith("/movie/demo/demo1234/2001.mp4"))
    }

    @Test fun seriesDetailShowsSeasonsAndEpisodesPlaysAnEpisodeWithItsListAndTogglesFavourite() {
        TvSeriesDetailActivity.start(main, runBlocking { cache().getSeriesByIds(listOf("3001")) }.single())
        val d = Robolectric.buildActivity(TvSeriesDetailActivity::class.java, StubBackend.started()).setup().get()
        assertEquals("La Casa del Río", text(d, R.id.tvSeriesDetailTitle))
        assertEquals("★ 8.1", text(d, R.id.tvSeriesDetailRating))
        val seasons = d.findViewById<RecyclerView>(R.id.tvSeriesDetailSeasons)
        val episodes = d.findViewById<RecyclerView>(R.id.tvSeriesDetailEpisodes)
        // Series 3001 has two seasons, and the adapter fills only after the async load.
        assertTrue(StubBackend.settle(3000) { seasons.adapter?.itemCount == 2 })
        // Episode 40002 (T1·E2) has progress, so season 1 is shown first and the button resumes it.
        assertEquals("Reanudar T1·E2", text(d, R.id.tvSeriesDetailBtnResumeText))
        // Three entries, for the episodes of season 1 shown first.
        assertEquals(3, episodes.adapter!!.itemCount)

        // Favourite in the seed: red; a click removes it on the backend.
        val favIcon = d.findViewById<ImageView>(R.id.tvSeriesDetailFavIcon)
        // Asserted without waiting, so the seed favourite's red tint is already applied when setup
        // returns.
        assertEquals(red, favIcon.colorFilter)
        d.findViewById<View>(R.id.tvSeriesDetailBtnFav).performClick()
        assertTrue(StubBackend.settle(2000) { favIcon.colorFilter == white })
        // After the removal no series favourites remain on the backend.
        assertEquals(emptyList<String>(), favourites("series"))

        // Adapter position 1 is the second season. The short settle lets the episode list rebind
        // before its count is read.
        laidOut(seasons).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        StubBackend.settle(200)
        // Season 2 holds two episodes, 40004 and 40005.
        assertEquals(2, episodes.adapter!!.itemCount)
        val first = laidOut(episodes).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("T2 · E1", first.findViewById<TextView>(R.id.tvTvEpisodeNumber).text.toString())
        first.performClick()
        val player = StubBackend.started(2000)
        assertEquals(TvPlayerActivity::class.java.name, player.component!!.className)
        assertEquals("40004", player.getStringExtra("content_id"))
        // The name passed on joins the series title and the episode label, as "La Casa del Río -
        // T2·E1".
        assertEquals("La Casa del Río - T2·E1", player.getStringExtra("content_name"))
        assertEquals("series", player.getStringExtra("content_type"))
        assertTrue(player.getStringExtra("stream_url")!!.endsWith("/series/demo/demo1234/40004.mkv"))
        // The episode list the player gets: the whole series in order, pointing at this episode.
        assertArrayEquals(intArrayOf(40001, 40002, 40003, 40004, 40005), player.getIntArrayExtra("episode_ids"))
        assertArrayEquals(intArrayOf(1, 1, 1, 2, 2), player.getIntArrayExtra("episode_seasons"))
        // Index 3 of the five-entry list is 40004, the episode tapped. Seasons 1,1,1,2,2 line up
        // with ids 40001 to 40005.
        assertEquals(3, player.getIntExtra("episode_current", -1))

        // The resume button on a season with nothing started plays its first episode.
        d.findViewById<View>(R.id.tvSeriesDetailBtnResume).performClick()
        // Season 2 is the season on screen and none of its episodes has progress, so the button
        // plays 40004.
        assertEquals("40004", StubBackend.started(2000).getStringExtra("content_id"))

        // Another series opened from here and left: this one still hands on its own episodes (the
        // shown season's list, as the whole list is now the other series').
        TvSeriesDetailActivity.start(d, runBlocking { cache().getSeriesByIds(listOf("3002")) }.single())
        val other = Robolectric.buildActivity(TvSeriesDetailActivity::class.java, StubBackend.started()).setup().get()
        // Waits until the second screen has loaded its seasons, so its load has finished before
        // the first screen's list is tapped again.
        assertTrue(StubBackend.settle(3000) { other.findViewById<RecyclerView>(R.id.tvSeriesDetailSeasons).adapter != null })
        // Taps the first screen's season-2 list again. The ids handed on are only that season's
        // two episodes.
        laidOut(episodes).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertArrayEquals(intArrayOf(40004, 40005), StubBackend.started(2000).getIntArrayExtra("episode_ids"))
    }
}
