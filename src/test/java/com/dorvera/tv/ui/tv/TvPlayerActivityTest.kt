/*
 * Exercises TvPlayerActivity under Robolectric with the intents that the app's screens send.
 * viaStart, openTvPlayer and episode build those intents, and launch creates and resumes the
 * activity from them. The Playback helpers advance time with run, switch the stub line's status,
 * read backend history and live favourites, and click list rows by their text. Tests reach the
 * player through reflection on the private mediaPlayer field to check playing state, time, tracks
 * and aspect ratio. Every test starts signed in as "tv", and run(ms){cond} returns whether the
 * condition held within that time.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Playback
import com.dorvera.tv.Playback.clickItem
import com.dorvera.tv.Playback.history
import com.dorvera.tv.Playback.line
import com.dorvera.tv.Playback.liveFavourites
import com.dorvera.tv.Playback.run
import com.dorvera.tv.Playback.texts
import com.dorvera.tv.data.model.WatchHistoryItem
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.videolan.libvlc.MediaPlayer

/** TvPlayerActivity against the stub IPTV server and the LibVLC stand-in, started with the extras the app sends. */
@RunWith(RobolectricTestRunner::class)
class TvPlayerActivityTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Host and port that every stream URL below is built on.
     */
    private val base = "http://iptv.example:8880"

    @Before fun signedIn() = Playback.signedIn("tv")

    // ── jobs ────────────────────────────────────────────────────────────────────────────────

    @Test fun moviePlaysAndSavesItsProgressToTheBackendOnStop() {
        // Opens movie 2001 with a resume of 0, so playback starts from the beginning and the saved
        // progress equals the time played.
        val c = launch(viaStart("2001", "El Último Viaje (2021)", "$base/movie/demo/demo1234/2001.mp4", 0))
        assertTrue("Playing", run(4000) { player(c.get()).isPlaying })
        // Measured only once playback runs, so loading time is not counted in played.
        val startedAt = SystemClock.uptimeMillis()
        run(8000)
        val played = (SystemClock.uptimeMillis() - startedAt) / 1000
        // Requires current time 00:00 to 00:19 and a total that is not 00:00, so the length must
        // be known after about 8 s of play.
        assertTrue("time shown", Regex("00:[01]\\d / (?!00:00)\\d+:\\d\\d").matches(text(c.get(), R.id.tvPlayerTime)))
        // Pausing and stopping is what leads to add_history, which the next lines poll for.
        c.pause().stop()
        var item: WatchHistoryItem? = null
        assertTrue("add_history reached the stub", run(4000) { item = history("2001"); item != null })
        assertEquals("movie", item!!.contentType)
        // Allows one second under and two over the whole seconds measured; with played = 8, any
        // value from 7 to 10 passes.
        assertTrue("progress ${item!!.progressSeconds} after ~$played s", item!!.progressSeconds in played - 1..played + 2)
    }

    @Test fun channelUpSwitchesToTheNextChannelOfTheCategoryAndFinishReturnsIt() {
        // A live channel of category 1, opened with the extras from the main screen.
        val c = launch(openTvPlayer("101", "Noticias 24 HD", "$base/live/demo/demo1234/101.ts", live = true, category = "1"))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        // CH+ moves to the other channel of category 1, which shows the title "Canal Informativo".
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertTrue("the other channel of Noticias plays", run(4000) { text(a, R.id.tvPlayerTitle) == "Canal Informativo" && player(a).isPlaying })
        // Finishing sets RESULT_OK with the channel then playing (102, not the 101 it opened with)
        // and its category, so the caller can return to it.
        a.finish()
        val result = shadowOf(a).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("102", result.getStringExtra("live_return_channel_id"))
        assertEquals("1", result.getStringExtra("live_return_category_id"))
    }

    @Test fun endReachedOfAnEpisodePlaysTheNextOne() {
        val c = launch(episode(current = 0, resume = 0))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        // Length in milliseconds. The wait below covers the whole episode plus 10 s, checked every
        // 5 s, until the end is reached and the next episode takes over.
        val length = player(a).length
        assertTrue("next episode playing", run(length + 10_000, step = 5000) {
            text(a, R.id.tvPlayerTitle) == "La Casa del Río - T1·E2" && player(a).isPlaying
        })
        // The next episode starts near 0 and does not carry over the previous position.
        assertTrue("starts from 0", player(a).time < 10_000)
    }

    @Test fun resumeSecondsSeeksOnceTheMediaPlays() {
        val c = launch(episode(current = 1, resume = 1830))
        // 1830 s is 30:30, so once the seek has applied the shown time begins "30:3".
        assertTrue(run(5000) { text(c.get(), R.id.tvPlayerTime).startsWith("30:3") })
        // Player time is in milliseconds: 1830 s to 1836 s, allowing for a few seconds of play
        // after the seek.
        assertTrue(player(c.get()).time in 1_830_000L..1_836_000L)
    }

    @Test fun anErrorReconnectsAndPlaysAgainOnceTheServerServes() {
        // With the line "Disabled" the stub refuses the stream, so the player shows its
        // reconnecting message instead of playing.
        line("Disabled")
        val c = launch(openTvPlayer("103", "Deportes Total", "$base/live/demo/demo1234/103.ts", live = true, category = "2"))
        val a = c.get()
        val msg = a.findViewById<TextView>(R.id.tvPlayerReconnecting)
        assertTrue("reconnecting after the refusal", run(4000) { msg.isShown && msg.text.startsWith("Reconectando") })
        assertFalse(player(a).isPlaying)
        line("Active")
        // Once the line is "Active" again, a later reconnect attempt succeeds within 20 s and the
        // message is hidden.
        assertTrue("playing again", run(20_000) { player(a).isPlaying && msg.visibility == View.GONE })
    }

    @Test fun vodSeekPressesAddUpAndApplyOnce() {
        val c = launch(viaStart("2003", "Vacaciones en Familia (2020)", "$base/movie/demo/demo1234/2003.mp4", 0))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        val before = player(a).time
        // Each press is taken as a 30 s step. Three presses are gathered and applied together, not
        // one seek each.
        repeat(3) { a.findViewById<View>(R.id.tvPlayerBtnNext).performClick() }
        run(300)
        // 300 ms after the presses not even one 30 s step has been applied.
        assertTrue("not applied before 600 ms", player(a).time < before + 30_000)
        run(500)
        // By 800 ms the sum is applied in one seek: 3 × 30 s = 90 s, with up to 2 s of extra play.
        assertTrue("+90 s at once", player(a).time in before + 90_000..before + 92_000)
    }

    @Test fun backClosesTheChannelPanelThenTheControlsThenLeaves() {
        val c = launch(openTvPlayer("103", "Deportes Total", "$base/live/demo/demo1234/103.ts", live = true, category = "2"))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.tvPlayerBtnChannelList).performClick()
        val panel = a.findViewById<View>(R.id.tvPlayerPanelChannels)
        val rv = a.findViewById<RecyclerView>(R.id.tvPlayerRvChannels)
        run(300)
        assertTrue(panel.isShown)
        // Category 2 lists two channels, 103 and 104.
        assertEquals(2, rv.adapter!!.itemCount)
        // The first back closes the channel panel, the second hides the controls without
        // finishing, and only the third finishes the activity.
        back(a)
        assertFalse(panel.isShown)
        back(a)
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test fun afterAPickInTheChannelPanelFavouriteAndChannelUpActOnThePlayingChannel() {
        val c = launch(openTvPlayer("103", "Deportes Total", "$base/live/demo/demo1234/103.ts", live = true, category = "2"))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.tvPlayerBtnChannelList).performClick()
        run(300)
        // Picks channel 104 from the panel, so the favourite and CH+ below must follow the new
        // channel, not 103.
        clickItem(a.findViewById(R.id.tvPlayerRvChannels), "Fútbol Max")
        assertTrue(run(4000) { text(a, R.id.tvPlayerTitle) == "Fútbol Max" && player(a).isPlaying })
        a.findViewById<ImageButton>(R.id.tvPlayerBtnFavorite).performClick()
        // Only 104 is saved as a live favourite, not the channel the player opened with.
        assertTrue("the favourite reaches the backend", run(4000) { liveFavourites() == listOf("104") })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        // Category 2 holds two channels, so CH+ from 104 leads back to 103.
        assertTrue("CH+ moves on from the pick", run(4000) { text(a, R.id.tvPlayerTitle) == "Deportes Total" })
    }

    @Test fun epgPanelListsTheChannelsProgrammes() {
        val c = launch(openTvPlayer("103", "Deportes Total", "$base/live/demo/demo1234/103.ts", live = true, category = "2"))
        val a = c.get()
        val rv = a.findViewById<RecyclerView>(R.id.tvPlayerRvEpg)
        // The guide list fills to 20 entries before the panel is opened, so the panel shows data
        // already loaded.
        assertTrue(run(4000) { (rv.adapter?.itemCount ?: 0) == 20 })
        a.findViewById<View>(R.id.tvPlayerBtnEpg).performClick()
        run(300)
        assertTrue(a.findViewById<View>(R.id.tvPlayerPanelEpg).isShown)
        // Reads only the rows that are laid out as children, which is enough to find one of the
        // expected titles.
        val titles = (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) }
        assertTrue(titles.toString(), titles.any { it in setOf("Fútbol en Vivo", "Resumen Deportivo", "Tenis Internacional") })
    }

    @Test fun audioPanelSubtitleAndAspectButtonsDriveThePlayer() {
        val c = launch(openTvPlayer("103", "Deportes Total", "$base/live/demo/demo1234/103.ts", live = true, category = "2"))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.tvPlayerBtnAudio).performClick()
        val panel = a.findViewById<View>(R.id.tvPlayerPanelAudio)
        assertTrue(panel.isShown)
        // Choosing the second track sets audio track id 2 and closes the panel.
        clickItem(a.findViewById(R.id.tvPlayerRvAudio), "Pista 2 - [English]")
        assertEquals(2, player(a).audioTrack)
        assertFalse(panel.isShown)
        // The subtitle button toggles. The first press selects track 3 and the second sets -1,
        // which is off.
        a.findViewById<View>(R.id.tvPlayerBtnSubtitles).performClick()
        assertEquals(3, player(a).spuTrack)
        a.findViewById<View>(R.id.tvPlayerBtnSubtitles).performClick()
        assertEquals(-1, player(a).spuTrack)
        // An aspect press moves to 4:3, applies it to the player and reports it in a toast.
        a.findViewById<View>(R.id.tvPlayerBtnAspect).performClick()
        assertEquals("4:3", player(a).aspectRatio)
        assertEquals("Aspecto: 4:3", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theEpisodeListPlaysThePickedEpisode() {
        val c = launch(episode(current = 0, resume = 0))
        val a = c.get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.tvPlayerBtnEpisodeList).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Gathers every ListView in the dialog in tree order. The last one holds the episodes.
        val lists = ArrayList<ListView>().also { collect(dialog.window!!.decorView, it) }
        val episodes = lists.last()
        assertEquals(3, episodes.adapter.count)
        // Position 2 is the third episode, so T1·E3 plays and the dialog closes.
        episodes.performItemClick(null, 2, 2L)
        assertFalse(dialog.isShowing)
        assertTrue(run(4000) { text(a, R.id.tvPlayerTitle) == "La Casa del Río - T1·E3" && player(a).isPlaying })
    }

    @Test fun aSeasonZeroSpecialIsListedUnderTemporada1() {
        // Overrides the seasons to 0,1,1. The first list has one entry, so season 0 is grouped
        // with season 1, and all three episodes stay in the last list.
        val a = launch(episode(current = 1, resume = 0).putExtra("episode_seasons", intArrayOf(0, 1, 1))).get()
        a.findViewById<View>(R.id.tvPlayerBtnEpisodeList).performClick()
        val lists = ArrayList<ListView>().also { collect(ShadowDialog.getLatestDialog().window!!.decorView, it) }
        assertEquals(1, lists.first().adapter.count)
        assertEquals(3, lists.last().adapter.count)
    }

    // ── error paths ─────────────────────────────────────────────────────────────────────────

    @Test fun adultChannelAsksForThePinAndCancelClosesThePlayer() {
        // A channel of category 9 opens a PIN dialog before anything plays, so the title stays
        // empty. Cancel finishes the player.
        val c = launch(openTvPlayer("107", "Venus Noche", "$base/live/demo/demo1234/107.ts", live = true, category = "9"))
        val a = c.get()
        run(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog != null && dialog.isShowing)
        assertEquals("Contenido para Adultos", dialog.findViewById<TextView>(R.id.tvPinDialogTitle).text.toString())
        assertEquals("nothing plays behind the PIN", "", text(a, R.id.tvPlayerTitle))
        dialog.findViewById<View>(R.id.btnPinCancel).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun aStreamTheServerRefusesEndsInCanalNoDisponible() {
        // The line stays "Disabled" for the whole test, so reconnect attempts keep failing until
        // the message changes to "Canal no disponible" within 60 s.
        line("Disabled")
        val c = launch(openTvPlayer("101", "Noticias 24 HD", "$base/live/demo/demo1234/101.ts", live = true, category = "1"))
        val a = c.get()
        val msg = a.findViewById<TextView>(R.id.tvPlayerReconnecting)
        assertTrue("after 5 attempts", run(60_000) { msg.text.toString() == "Canal no disponible" })
        assertTrue(msg.isShown)
        assertFalse(player(a).isPlaying)
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    /** The intent TvPlayerActivity.start builds (TV movie detail). */
    private fun viaStart(id: String, name: String, url: String, resume: Long): Intent {
        // A plain Activity is enough as host. start() launches from it, and nextStartedActivity
        // returns the intent that start() built.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TvPlayerActivity.start(host, id, name, url, false, resume, "https://media-host.example/img/movie-$id.png")
        return shadowOf(host).nextStartedActivity
    }

    /** The extras TvMainActivity.openTvPlayer sends. */
    private fun openTvPlayer(id: String, name: String, url: String, live: Boolean, category: String) =
        Intent(app, TvPlayerActivity::class.java).putExtra("stream_url", url).putExtra("content_id", id)
            .putExtra("content_name", name).putExtra("is_live", live).putExtra("category_id", category)
            .putExtra("content_type", if (live) "live" else "movie")

    /** The extras TvSeriesDetailActivity.playEpisode sends, for season 1 of "La Casa del Río". */
    private fun episode(current: Int, resume: Int): Intent {
        // ids and names are indexed by current, so the URL, content_id and content_name all match
        // the chosen episode.
        val ids = intArrayOf(40001, 40002, 40003)
        val names = arrayOf("La Casa del Río - T1·E1", "La Casa del Río - T1·E2", "La Casa del Río - T1·E3")
        return Intent(app, TvPlayerActivity::class.java)
            .putExtra("stream_url", "$base/series/demo/demo1234/${ids[current]}.mp4")
            .putExtra("content_id", ids[current].toString()).putExtra("content_name", names[current])
            .putExtra("content_type", "series").putExtra("content_logo", "https://media-host.example/img/series-3001.png")
            .putExtra("is_live", false).putExtra("resume_seconds", resume)
            .putExtra("episode_ids", ids).putExtra("episode_exts", arrayOf("mp4", "mp4", "mp4"))
            .putExtra("episode_names", names).putExtra("episode_current", current)
            .putExtra("series_cover", "https://media-host.example/img/series-3001.png")
    }

    /**
     * setup() takes the activity through create, start and resume, so playback begins right after
     * launch.
     */
    private fun launch(i: Intent): ActivityController<TvPlayerActivity> =
        Robolectric.buildActivity(TvPlayerActivity::class.java, i).setup()

    /**
     * Reads the private field by reflection, since the tests check the player's state directly.
     */
    private fun player(a: TvPlayerActivity): MediaPlayer =
        TvPlayerActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Sends both the down and the up event so the activity sees a whole back press.
     */
    private fun back(a: Activity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Walks the view tree depth first, so the list order follows the layout; the tests take the
     * first list as seasons and the last as episodes.
     */
    private fun collect(v: View, out: MutableList<ListView>) {
        if (v is ListView) out.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
