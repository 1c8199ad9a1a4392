/*
 * Launches PlayerActivity directly with the extras that each caller sends, covering movies, live
 * channels and series episodes. A private factory per caller builds the Intent, launch runs the
 * activity through setup, and the test reads the private mediaPlayer field by reflection to learn
 * about playback. Playback.run advances time and polls a condition. Playback.line switches how the
 * server treats the account, which lets the tests force refusals and recovery. Each test starts
 * from Playback.signedIn("mobile").
 */
package com.dorvera.tv.ui.player

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Playback
import com.dorvera.tv.Playback.clickItem
import com.dorvera.tv.Playback.history
import com.dorvera.tv.Playback.line
import com.dorvera.tv.Playback.run
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.ui.livetv.ChannelAdapter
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
import org.videolan.libvlc.MediaPlayer

/** The phone player against the stub IPTV server and the LibVLC stand-in, started with the extras the app sends. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Root of every stream URL built below, so all the factories point at the same server.
     */
    private val base = "http://iptv.example:8880"

    @Before fun signedIn() = Playback.signedIn("mobile")

    // ── jobs ────────────────────────────────────────────────────────────────────────────────

    @Test fun moviePlaysAndSavesItsProgressToTheBackendOnStop() {
        // Keeping the controller, not just the activity, lets the test drive pause and stop
        // afterwards.
        val c = launch(movie("2003", "Vacaciones en Familia (2020)", "11", resume = 0))
        val a = c.get()
        assertTrue("Playing", run(4000) { player(a).isPlaying })
        val startedAt = SystemClock.uptimeMillis()
        run(8000)
        // This is the whole seconds of clock time that passed while the movie played, the
        // yardstick for the saved progress.
        val played = (SystemClock.uptimeMillis() - startedAt) / 1000
        // The position must read under 00:20, and the length must not be 00:00.
        assertTrue("time shown", Regex("00:[01]\\d / (?!00:00)\\d+:\\d\\d").matches(text(a, R.id.tvTime)))
        // Pause and then stop is the lifecycle order that makes the player report its progress.
        c.pause().stop()
        var item: WatchHistoryItem? = null
        assertTrue("add_history reached the stub", run(4000) { item = history("2003"); item != null })
        assertEquals("movie", item!!.contentType)
        // The window allows one second less and two more than measured. For example, 8 seconds
        // played accepts 7 to 10.
        assertTrue("progress ${item!!.progressSeconds} after ~$played s", item!!.progressSeconds in played - 1..played + 2)
    }

    @Test fun nextChannelSwitchesWithinTheCategoryAndFinishReturnsIt() {
        val a = launch(live("103", "Deportes Total", "2")).get()
        assertTrue(run(4000) { player(a).isPlaying })
        // The next-channel button moves from channel 103 to 104, "Fútbol Max", within category 2.
        a.findViewById<View>(R.id.btnNextChannel).performClick()
        assertTrue(run(4000) { text(a, R.id.tvTitle) == "Fútbol Max" && player(a).isPlaying })
        a.finish()
        // On finish the activity returns RESULT_OK with the channel and category last played, so
        // the caller can show them again.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("104", shadowOf(a).resultIntent.getStringExtra("live_return_channel_id"))
        assertEquals("2", shadowOf(a).resultIntent.getStringExtra("live_return_category_id"))
    }

    @Test fun aCategoryPickedInThePanelGivesTheChannelsToSwitchThrough() {
        val a = launch(live("101", "Noticias 24 HD", "1")).get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.btnChannelList).performClick()
        // The category list has no view id and is found by its tag in the window's decor view.
        val cats = a.window.decorView.findViewWithTag<RecyclerView>("live_mobile_category_list")
        assertTrue(run(2000) { (cats.adapter?.itemCount ?: 0) == 5 })
        clickItem(cats, "Deportes")
        val panel = a.findViewById<RecyclerView>(R.id.rvPanelChannels)
        // Choosing "Deportes" fills the panel with that category's two channels, and the
        // next-channel button then steps through them.
        assertTrue(run(2000) { (panel.adapter as? ChannelAdapter)?.currentList?.map { it.name } == listOf("Deportes Total", "Fútbol Max") })
        a.findViewById<View>(R.id.btnNextChannel).performClick()
        assertTrue(run(4000) { text(a, R.id.tvTitle) == "Fútbol Max" && player(a).isPlaying })
        a.finish()
        assertEquals("104", shadowOf(a).resultIntent.getStringExtra("live_return_channel_id"))
        assertEquals("2", shadowOf(a).resultIntent.getStringExtra("live_return_category_id"))
    }

    @Test fun endReachedOfAnEpisodePlaysTheNextOne() {
        val a = launch(episode(current = 0, resume = 0)).get()
        assertTrue(run(4000) { player(a).isPlaying })
        // length is in milliseconds, so the wait below allows the whole episode plus 10 seconds,
        // checked in 5-second steps.
        val length = player(a).length
        assertTrue("next episode playing", run(length + 10_000, step = 5000) {
            text(a, R.id.tvTitle) == "La Casa del Río - T1E2" && player(a).isPlaying
        })
        // The next episode starts near the beginning, not at a resume point.
        assertTrue("starts from 0", player(a).time < 10_000)
    }

    @Test fun resumeSecondsSeeksOnceTheMediaPlays() {
        val a = launch(episode(current = 1, resume = 1830)).get()
        // 1830 seconds is 30:30, so the clock shows "30:3…" once the seek has taken effect.
        assertTrue(run(5000) { text(a, R.id.tvTime).startsWith("30:3") })
        // In milliseconds, the range allows up to 6 seconds of playback after the seek.
        assertTrue(player(a).time in 1_830_000L..1_836_000L)
    }

    @Test fun anErrorReconnectsAndPlaysAgainOnceTheServerServes() {
        // "Disabled" makes the server refuse the stream, which drives the player into its
        // reconnect loop.
        line("Disabled")
        val a = launch(movie("2003", "Vacaciones en Familia (2020)", "11", resume = 0)).get()
        val msg = a.findViewById<TextView>(R.id.tvReconnecting)
        assertTrue("reconnecting after the refusal", run(4000) { msg.isShown && msg.text.startsWith("Reconectando") })
        line("Active")
        assertTrue("playing again", run(40_000) { player(a).isPlaying && msg.visibility == View.GONE })
        // Another 20 seconds of playing must pass without the reconnect message or a restart.
        run(20_000)
        assertTrue("no further reload over the playing movie", player(a).isPlaying && player(a).time > 20_000 && msg.visibility == View.GONE)
    }

    @Test fun epgPopupShowsTheProgrammeOnNow() {
        val a = launch(live("103", "Deportes Total", "2")).get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.btnEpg).performClick()
        // The EPG appears as a popup window rather than a dialog, so it is taken from the
        // application's latest popup.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup != null && popup.isShowing)
        val now = popup.contentView.findViewById<TextView>(R.id.tvEpgCurrent)
        // Any of the three programme titles is accepted, because which one is on depends on the
        // current time.
        assertTrue(run(4000) { now.text.toString() in setOf("Fútbol en Vivo", "Resumen Deportivo", "Tenis Internacional") })
        assertEquals("Deportes Total", popup.contentView.findViewById<TextView>(R.id.tvEpgChannel).text.toString())
    }

    @Test fun aspectCyclesWithALabelAndTheMenuPicksAnAudioTrack() {
        val a = launch(live("103", "Deportes Total", "2")).get()
        assertTrue(run(4000) { player(a).isPlaying })
        a.findViewById<View>(R.id.btnAspect).performClick()
        // The first press of the aspect button sets 4:3 on the player and shows the same text as a
        // label.
        assertEquals("4:3", player(a).aspectRatio)
        assertTrue(a.findViewById<View>(R.id.tvAspect).isShown)
        assertEquals("4:3", text(a, R.id.tvAspect))
        run(2200)
        // The label is hidden again after about two seconds.
        assertFalse(a.findViewById<View>(R.id.tvAspect).isShown)

        a.findViewById<View>(R.id.btnAudio).performClick()
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The first menu entry opens a second dialog that lists the audio tracks.
        menu.listView.performItemClick(null, 0, 0L)
        run(300)
        val tracks = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(2, tracks.listView.adapter.count)
        tracks.listView.performItemClick(null, 1, 1L)
        // Picking the second entry, at index 1, sets audio track 2. The player's track number is
        // not the list position.
        assertEquals(2, player(a).audioTrack)
    }

    // ── error paths ─────────────────────────────────────────────────────────────────────────

    @Test fun adultMovieAsksForThePinAndOnlyTheRightOnePlays() {
        // Category 19 is the adult one, so the PIN prompt comes up before anything plays.
        val a = launch(movie("2008", "Noches Prohibidas XXX", "19", resume = 0)).get()
        run(300)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog != null && dialog.isShowing)
        val pin = dialog.findViewById<EditText>(R.id.etPin)
        pin.setText("1111")
        assertEquals("PIN incorrecto", dialog.findViewById<TextView>(R.id.tvError).text.toString())
        run(1000)
        // The title stays empty, which shows that the wrong PIN loaded nothing.
        assertEquals("nothing plays behind the PIN", "", text(a, R.id.tvTitle))
        pin.setText("0000")
        // With "0000" the dialog closes and playback starts.
        assertFalse(dialog.isShowing)
        assertTrue(run(4000) { player(a).isPlaying })
    }

    @Test fun aStreamTheServerRefusesEndsInCanalNoDisponible() {
        line("Disabled")
        val a = launch(live("101", "Noticias 24 HD", "1")).get()
        val msg = a.findViewById<TextView>(R.id.tvReconnecting)
        // The wait allows 60 seconds for the attempts to run out before the final message is
        // shown.
        assertTrue("after 5 attempts", run(60_000) { msg.text.toString() == "Canal no disponible" })
        assertTrue(msg.isShown)
        assertFalse(player(a).isPlaying)
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    /** The extras MainActivity's movie play button sends. */
    private fun movie(id: String, name: String, category: String, resume: Int) =
        Intent(app, PlayerActivity::class.java).putExtra("stream_url", "$base/movie/demo/demo1234/$id.mp4")
            .putExtra("content_id", id).putExtra("content_name", name).putExtra("content_type", "movie")
            .putExtra("content_logo", "https://media-host.example/img/movie-$id.png").putExtra("is_live", false)
            .putExtra("category_id", category).putExtra("resume_seconds", resume)

    /** The extras LiveTVActivity's full-screen button sends. */
    private fun live(id: String, name: String, category: String) =
        Intent(app, PlayerActivity::class.java).putExtra("stream_url", "$base/live/demo/demo1234/$id.ts")
            .putExtra("content_id", id).putExtra("content_name", name).putExtra("content_type", "live")
            .putExtra("content_logo", "https://media-host.example/img/channel-$id.png").putExtra("is_live", true)
            .putExtra("category_id", category)

    /** The extras EpisodeClickHandler sends, for season 1 of "La Casa del Río". */
    private fun episode(current: Int, resume: Int): Intent {
        // current indexes both arrays, so current = 1 picks 40002 and "La Casa del Río - T1E2".
        // The full arrays are sent so the player can move on to the next episode.
        val ids = intArrayOf(40001, 40002, 40003)
        val names = arrayOf("La Casa del Río - T1E1", "La Casa del Río - T1E2", "La Casa del Río - T1E3")
        return Intent(app, PlayerActivity::class.java)
            .putExtra("stream_url", "$base/series/demo/demo1234/${ids[current]}.mp4")
            .putExtra("content_id", ids[current].toString()).putExtra("content_name", names[current])
            .putExtra("content_type", "series").putExtra("category_id", "20")
            .putExtra("content_logo", "https://media-host.example/img/series-3001.png").putExtra("is_live", false)
            .putExtra("episode_ext", "mp4").putExtra("resume_seconds", resume)
            .putExtra("episode_ids", ids).putExtra("episode_exts", arrayOf("mp4", "mp4", "mp4"))
            .putExtra("episode_names", names).putExtra("episode_current", current)
    }

    /**
     * setup takes the activity through create, start and resume, so playback begins straight from
     * the extras.
     */
    private fun launch(i: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, i).setup()

    private fun player(a: PlayerActivity): MediaPlayer =
        PlayerActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
}
