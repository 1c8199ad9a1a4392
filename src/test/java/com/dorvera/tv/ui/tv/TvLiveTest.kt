/*
 * Robolectric tests for the TV Live tab. liveTab() signs in, picks the profile, opens the tab and
 * waits for the first category to list its channels. The helpers lay out lists by hand, click
 * rows, read row texts and reach the fragment's private VLC MediaPlayer through reflection, so the
 * tests can see when the mini-player plays or has been released. The tests cover playback with EPG
 * and the hand-back from the full-screen player, the adult PIN at the category and again in the
 * player, the category filter, global search and favourites.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Playback.texts
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.videolan.libvlc.MediaPlayer

/**
 * setUp resets StubBackend and TV mode before every test; liveTab() expects that state.
 */
@RunWith(RobolectricTestRunner::class)
class TvLiveTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    /** Logged in as demo, profile Papá chosen, catalogue synced; then the Live tab, as a user opens it. */
    private fun liveTab(): TvMainActivity {
        StubBackend.signIn()
        StubBackend.chooseTvProfile()
        val a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tvTabLive).performClick()
        assertTrue(StubBackend.settle(3000) { text(a, R.id.tvLiveChannelCount) == "2 canales" })
        return a
    }

    /**
     * Null, not an exception, when the view is missing, so it can be polled inside settle.
     */
    private fun text(a: Activity, id: Int): String? = a.findViewById<TextView>(id)?.text?.toString()

    /**
     * A 1200 × 2000 layout is enough for every row the lists hold in these tests to get a bound
     * holder.
     */
    private fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1200, 2000)
    }

    /**
     * Throws on !! if no holder exists at that position after layout; it then waits 300 ms without
     * a condition.
     */
    private fun click(a: Activity, rvId: Int, pos: Int) {
        laidOut(a.findViewById(rvId)).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        StubBackend.settle(300)
    }

    /**
     * Every text of every laid-out row, flattened into one list in row order.
     */
    private fun rowTexts(rv: RecyclerView): List<String> = laidOut(rv).let { (0 until it.childCount).flatMap { i -> texts(it.getChildAt(i)) } }

    /**
     * Reads TvMainActivity's private liveFragment and then that fragment's private mediaPlayer. A
     * null result means the mini-player was never created or has been released.
     */
    private fun miniPlayer(a: TvMainActivity): MediaPlayer? {
        val live = TvMainActivity::class.java.getDeclaredField("liveFragment").apply { isAccessible = true }.get(a)
        return TvLiveFragment::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(live) as MediaPlayer?
    }

    /**
     * The latest dialog, asserted to be showing before a PIN is typed.
     */
    private fun pinDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun enterPin(d: Dialog, pin: String) {
        d.findViewById<EditText>(R.id.etPinInput).setText(pin)
        d.findViewById<View>(R.id.btnPinUnlock).performClick()
        StubBackend.settle(300)
    }

    @Test fun channelPlaysInTheMiniPlayerWithEpgThenFullScreenAndBackRestoresTheLastChannel() {
        val a = liveTab()
        // Categories by name; the first one that is not adult opens: Deportes (Deportes Total, Fútbol Max).
        assertEquals(5, a.findViewById<RecyclerView>(R.id.tvLiveCategories).adapter!!.itemCount)
        // The adult category is skipped when choosing which category opens first.
        assertEquals("Deportes", text(a, R.id.tvLiveCategoryTitle))
        click(a, R.id.tvLiveChannels, 0)
        assertEquals("Deportes Total", text(a, R.id.tvLiveNowName))
        assertTrue("mini-player", StubBackend.settle(3000) { miniPlayer(a)?.isPlaying == true })
        // Reads Media's private uri field to find which stream the mini-player was given.
        val uri = org.videolan.libvlc.Media::class.java.getDeclaredField("uri").apply { isAccessible = true }.get(miniPlayer(a)!!.media)
        // Deportes Total is stream 103, played as a .ts stream.
        assertTrue(uri.toString(), uri.toString().endsWith("/103.ts"))
        // EPG titles arrive in Base64 and are shown decoded.
        val epg = a.findViewById<RecyclerView>(R.id.tvLiveEpgList)
        assertTrue("epg", StubBackend.settle(3000) { (epg.adapter?.itemCount ?: 0) > 0 })
        // Any one of the three decoded titles is enough, since which programmes appear depends on
        // the EPG window.
        assertTrue(rowTexts(epg).toString(), rowTexts(epg).any { it == "Fútbol en Vivo" || it == "Resumen Deportivo" || it == "Tenis Internacional" })

        // A second click on the same channel opens the full-screen player and releases the mini-player.
        click(a, R.id.tvLiveChannels, 0)
        // The player is started for a result, which is how it can hand the last channel back
        // later.
        val player = shadowOf(a).nextStartedActivityForResult
        assertEquals(TvPlayerActivity::class.java.name, player.intent.component?.className)
        assertEquals("103", player.intent.getStringExtra("content_id"))
        // category_id "2" is Deportes, so the player knows which channel list it runs in.
        assertEquals("2", player.intent.getStringExtra("category_id"))
        assertTrue(player.intent.getBooleanExtra("is_live", false))
        assertEquals("live", player.intent.getStringExtra("content_type"))
        // Going full screen releases the mini-player, so the field reads null.
        assertEquals(null, miniPlayer(a))

        // The player hands back the channel it ended on; the live tab reselects it and plays it again.
        shadowOf(a).receiveResult(player.intent, Activity.RESULT_OK,
            Intent().putExtra("live_return_category_id", "1").putExtra("live_return_channel_id", "101"))
        // Waits both for the channel name and for playback, since the name is set before the
        // mini-player starts again.
        assertTrue(StubBackend.settle(3000) { text(a, R.id.tvLiveNowName) == "Noticias 24 HD" && miniPlayer(a)?.isPlaying == true })
        assertEquals("Noticias", text(a, R.id.tvLiveCategoryTitle))
    }

    @Test fun adultCategoryAsksForThePinAndTheFullScreenPlayerAsksAgain() {
        val a = liveTab()
        click(a, R.id.tvLiveCategories, 0) // Adultos +18
        val pin = pinDialog()
        enterPin(pin, "1111")
        // The wrong PIN keeps the dialog open, shows the error and leaves Deportes selected.
        assertTrue(pin.isShowing)
        assertEquals("PIN incorrecto", pin.findViewById<TextView>(R.id.tvPinError).text.toString())
        assertEquals("Deportes", text(a, R.id.tvLiveCategoryTitle))
        enterPin(pin, "0000")
        assertFalse(pin.isShowing)
        // The adult category has one channel once unlocked.
        assertTrue(StubBackend.settle(3000) { text(a, R.id.tvLiveCategoryTitle) == "Adultos +18" && text(a, R.id.tvLiveChannelCount) == "1 canales" })

        // A channel of that category opened full screen (openTvPlayer) is checked again by the player, by its live
        // category (the seed's title "Venus Noche" would trip the title check alone, so a neutral one is passed).
        a.openTvPlayer("107", "Canal 107", XtreamService(SessionManager(a)).getLiveStreamUrl(107), true, "9")
        val intent = shadowOf(a).nextStartedActivityForResult.intent
        // The player is built from the captured intent, and the 300 ms wait lets it run its
        // category check.
        val player = Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().get()
        StubBackend.settle(300)
        val gate = pinDialog()
        assertEquals("Contenido para Adultos", gate.findViewById<TextView>(R.id.tvPinDialogTitle).text.toString())
        gate.findViewById<View>(R.id.btnPinCancel).performClick()
        // Cancelling the gate finishes the player, so nothing plays without the PIN.
        assertTrue(player.isFinishing)
    }

    @Test fun categoryFilterGlobalSearchFromTwoCharactersAndFavourites() {
        val a = liveTab()
        // This box filters the category list only; "dep" leaves just Deportes.
        a.findViewById<EditText>(R.id.tvLiveSearchBox).setText("dep")
        StubBackend.settle(200)
        // Blank texts from row views are dropped so only category names are compared.
        assertEquals(listOf("Deportes"), rowTexts(a.findViewById(R.id.tvLiveCategories)).filter { it.isNotBlank() })

        val global = a.findViewById<EditText>(R.id.tvLiveSearchGlobal)
        // A single character does not start a global search; the list stays on Deportes with its
        // two channels.
        global.setText("T")
        StubBackend.settle(300)
        assertEquals("Deportes", text(a, R.id.tvLiveCategoryTitle))
        assertEquals("2 canales", text(a, R.id.tvLiveChannelCount))
        global.setText("Total")
        // From two characters on the search runs, and the count reads as results rather than
        // channels.
        assertTrue(StubBackend.settle(2000) { text(a, R.id.tvLiveChannelCount) == "1 resultados" })
        assertEquals("Búsqueda: \"Total\"", text(a, R.id.tvLiveCategoryTitle))
        assertTrue(rowTexts(a.findViewById(R.id.tvLiveChannels)).contains("Deportes Total"))
        // Clearing the box restores the category and its "2 canales".
        global.setText("")
        assertTrue(StubBackend.settle(2000) { text(a, R.id.tvLiveChannelCount) == "2 canales" })

        // Favourites: the backend's live favourites of profile 1 (channel 101).
        a.findViewById<View>(R.id.tvLiveBtnFavorites).performClick()
        assertTrue(StubBackend.settle(2000) { text(a, R.id.tvLiveCategoryTitle) == "Favoritos" })
        assertEquals("1 canales", text(a, R.id.tvLiveChannelCount))
        assertTrue(rowTexts(a.findViewById(R.id.tvLiveChannels)).contains("Noticias 24 HD"))
        assertNotNull(a)
    }
}
