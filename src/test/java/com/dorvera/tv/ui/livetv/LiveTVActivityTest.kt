/*
 * Runs LiveTVActivity under Robolectric with the Playback helpers: each test starts signed in on
 * the mobile style and uses run, clickItem, line and liveFavourites. launch builds the activity
 * with a bare intent. Most tests then wait with run until the mini-player shows a channel name and
 * the LibVLC MediaPlayer, read by reflection from the private mediaPlayer field, reports playing.
 * channels and categories read the adapters' currentList, so they see what the lists were given
 * even before layout. The error tests set the stub line to Disabled, and back to Active, and watch
 * the reconnect message.
 */
package com.dorvera.tv.ui.livetv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Playback
import com.dorvera.tv.Playback.clickItem
import com.dorvera.tv.Playback.line
import com.dorvera.tv.Playback.liveFavourites
import com.dorvera.tv.Playback.run
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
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

/** Phone live TV (MainActivity starts it with no extras) against the stub IPTV server and the LibVLC stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTVActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts signed in on the mobile style; the classic test changes the style itself.
     */
    @Before fun signedIn() = Playback.signedIn("mobile")

    // ── jobs ────────────────────────────────────────────────────────────────────────────────

    @Test fun opensOnTheFirstSafeCategoryAndPlaysItsFirstChannel() {
        val a = launch().get()
        assertTrue(run(5000) { nowPlaying(a) == "Deportes Total" && player(a).isPlaying })
        // Adultos +18 heads the list, yet playback opens on Deportes, the first category that is
        // not for adults.
        assertEquals(listOf("Adultos +18", "Deportes", "Entretenimiento", "Infantil", "Noticias"), categories(a))
        assertEquals(listOf("Deportes Total", "Fútbol Max"), channels(a))
    }

    @Test fun aCategoryTapShowsItsChannelsAndAnAdultOneNeedsThePin() {
        val a = launch().get()
        assertTrue(run(5000) { player(a).isPlaying })
        clickItem(rv(a, R.id.rvCategories), "Noticias")
        assertTrue(run(3000) { channels(a) == listOf("Canal Informativo", "Noticias 24 HD") })
        assertEquals("the mini-player keeps its channel", "Deportes Total", nowPlaying(a))

        clickItem(rv(a, R.id.rvCategories), "Adultos +18")
        // An adult category raises a PIN dialog instead of switching, and Cancel leaves the
        // previous channel list in place.
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        run(1000)
        assertEquals(listOf("Canal Informativo", "Noticias 24 HD"), channels(a))

        clickItem(rv(a, R.id.rvCategories), "Adultos +18")
        dialog = ShadowDialog.getLatestDialog()
        // Setting the PIN text alone, with no button pressed, is enough for the category to open.
        dialog.findViewById<EditText>(R.id.etPin).setText("0000")
        assertTrue(run(3000) { channels(a) == listOf("Venus Noche") })
    }

    @Test fun fullScreenOpensThePlayerAndComesBackToTheChannelItEndedOn() {
        val c = launch()
        val a = c.get()
        assertTrue(run(5000) { nowPlaying(a) == "Deportes Total" && player(a).isPlaying })
        a.findViewById<View>(R.id.btnFullscreen).performClick()
        // The full-screen player is started for a result, which carries back the channel it ended
        // on.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, started.intent.component!!.className)
        assertEquals("103", started.intent.getStringExtra("content_id"))
        // Pausing and stopping the live activity stands for it going to the background while the
        // player is in front.
        c.pause().stop()

        val pc = Robolectric.buildActivity(PlayerActivity::class.java, started.intent).setup()
        val p = pc.get()
        assertTrue(run(4000) { playerOf(p).isPlaying })
        p.findViewById<View>(R.id.btnNextChannel).performClick()
        assertTrue(run(4000) { p.findViewById<TextView>(R.id.tvTitle).text.toString() == "Fútbol Max" && playerOf(p).isPlaying })
        p.finish()
        pc.pause().stop().destroy()

        // The player's result is delivered by hand, then the live activity restarts, reads it and
        // retunes the mini-player to the new channel.
        shadowOf(a).receiveResult(started.intent, shadowOf(p).resultCode, shadowOf(p).resultIntent)
        c.restart().resume()
        assertTrue(run(5000) { nowPlaying(a) == "Fútbol Max" && player(a).isPlaying })
    }

    @Test fun refreshAsksFirstThenDownloadsTheCatalogueAgain() {
        val a = launch().get()
        assertTrue(run(5000) { player(a).isPlaying })
        byDescription(a.window.decorView, "Actualizar lista").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(run(8000) { ShadowToast.getTextOfLatestToast() == "Lista actualizada ✓" })
        // Exactly two toasts are shown across the refresh, the last being the success message.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test fun aBottomBarTabOpensItsSectionOfMainAndCloses() {
        val a = launch().get()
        run(1000)
        byDescription(a.window.decorView, "Películas").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("open_movies", false))
        // FLAG_ACTIVITY_CLEAR_TOP lets an existing MainActivity receive the extra instead of
        // stacking a new one, and live TV finishes itself.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(a.isFinishing)
    }

    @Test fun favouriteReachesTheBackendAndTheFavouritesChipListsIt() {
        val a = launch().get()
        assertTrue(run(5000) { nowPlaying(a) == "Deportes Total" && player(a).isPlaying })
        a.findViewById<View>(R.id.btnFavorite).performClick()
        // liveFavourites reads the backend, so this proves the favourite for channel 103, the id
        // sent for Deportes Total in the full-screen test, reached the server.
        assertTrue(run(4000) { liveFavourites().contains("103") })
        a.findViewById<View>(R.id.btnShowFavorites).performClick()
        // The favourites chip replaces the channel list with only the favourite channels.
        assertTrue(run(3000) { channels(a) == listOf("Deportes Total") })
    }

    @Test fun searchFindsChannelsInEveryCategoryAndFiltersCategories() {
        val a = launch().get()
        assertTrue(run(5000) { player(a).isPlaying })
        // Channel search spans every category, and both fields ignore case, as the lower-case
        // queries show.
        a.findViewById<EditText>(R.id.etSearch).setText("informativo")
        assertTrue(run(3000) { channels(a) == listOf("Canal Informativo") })
        a.findViewById<EditText>(R.id.etSearchCategory).setText("dep")
        assertTrue(run(3000) { categories(a) == listOf("Deportes") })
    }

    @Test fun classicStyleShowsTheSameLiveTvInItsOwnLayout() {
        // runBlocking waits for the suspend setter so the style is stored before launch.
        runBlocking { SessionManager(app).setUiStyle("classic") }
        val a = launch().get()
        assertTrue(run(5000) { nowPlaying(a) == "Deportes Total" && player(a).isPlaying })
        // The classic layout stacks categories vertically but holds the same five.
        assertEquals(RecyclerView.VERTICAL, (rv(a, R.id.rvCategories).layoutManager as androidx.recyclerview.widget.LinearLayoutManager).orientation)
        assertEquals(5, categories(a).size)
    }

    @Test fun theMiniPlayerReconnectsAfterAnErrorAndPlaysAgain() {
        val a = launch().get()
        assertTrue(run(5000) { player(a).isPlaying })
        // With the line disabled, tapping another channel makes the mini-player fail and show a
        // Reconectando message; after the line is active again it recovers within 20 s.
        line("Disabled")
        clickItem(rv(a, R.id.rvChannels), "Fútbol Max")
        val msg = a.findViewById<TextView>(R.id.tvReconnecting)
        assertTrue("reconnecting after the refusal", run(4000) { msg.isShown && msg.text.startsWith("Reconectando") })
        line("Active")
        assertTrue("playing again", run(20_000) { player(a).isPlaying && msg.visibility == View.GONE })
        assertEquals("Fútbol Max", nowPlaying(a))
    }

    // ── error paths ─────────────────────────────────────────────────────────────────────────

    @Test fun aStreamTheServerRefusesEndsInCanalNoDisponible() {
        line("Disabled")
        val a = launch().get()
        val msg = a.findViewById<TextView>(R.id.tvReconnecting)
        // 60 s of run leaves room for all ten attempts before the message settles on Canal no
        // disponible.
        assertTrue("after 10 attempts", run(60_000) { msg.text.toString() == "Canal no disponible" })
        assertTrue(msg.isShown)
        assertFalse(player(a).isPlaying)
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private fun launch(): ActivityController<LiveTVActivity> =
        Robolectric.buildActivity(LiveTVActivity::class.java, Intent(app, LiveTVActivity::class.java)).setup()

    /**
     * Reflection reads the private mediaPlayer field, so renaming that field breaks these tests at
     * run time rather than at compile time.
     */
    private fun player(a: LiveTVActivity): MediaPlayer = field(a, "mediaPlayer") as MediaPlayer
    private fun playerOf(p: PlayerActivity): MediaPlayer = field(p, "mediaPlayer") as MediaPlayer
    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun rv(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)
    private fun nowPlaying(a: Activity) = a.findViewById<TextView>(R.id.tvNowPlayingName).text.toString()
    /**
     * currentList is what the ListAdapter last committed, independent of layout.
     */
    private fun channels(a: Activity) = (rv(a, R.id.rvChannels).adapter as ChannelAdapter).currentList.map { it.name }
    private fun categories(a: Activity) = (rv(a, R.id.rvCategories).adapter as CategoryAdapter).currentList.map { it.categoryName }

    /** The clickable view (or its clickable parent) whose content description is [d]. */
    private fun byDescription(root: View, d: String): View {
        val found = ArrayList<View>()
        // Matches views whose content description contains d, ignoring case.
        root.findViewsWithText(found, d, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // first throws when no view carries that description.
        var v: View = found.first()
        // Climbs to the nearest ancestor with a click listener, because the described view may be
        // a child of the clickable one.
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }
}
