/*
 * Tests the history browser dialog opened from the title of the Movies tab's first row: its count
 * line, paging with "Cargar más", deleting an entry, resuming into the movie detail and its error
 * state. browser() signs in, lets a test seed or break data through AppRepository at two points,
 * builds MainActivity and returns it with the open dialog once its status no longer says loading.
 * Views are found by walking the dialog's tree, with lists laid out through Screens.laidOut first,
 * and texts() reads only the shown ones.
 */
package com.dorvera.tv.ui.home

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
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
import org.robolectric.shadows.ShadowDialog

/** History browser (History351) opened from the Movies tab's "Continuar viendo" title: pages, delete, load more, resume. */
@RunWith(RobolectricTestRunner::class)
class HistoryBrowserTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a repository on the current session.
     */
    private val repo get() = AppRepository(SessionManager(app))

    @Before fun seed() {
        StubBackend.reset()
    }

    /** Signs in as demo with Papá, shows the Movies tab and taps its "Continuar viendo" title; returns the browser. */
    private fun browser(afterLogin: () -> Unit = {}, beforeOpen: (MainActivity) -> Unit = {}): Pair<MainActivity, Dialog> {
        StubBackend.signIn()
        val home = StubBackend.chooseProfile(1)
        // afterLogin runs with the session stored but before MainActivity loads, so seeded history
        // is already there when the tab asks for it.
        afterLogin()
        val a = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        StubBackend.settle(1500)
        a.findViewById<View>(R.id.tabMovies).performClick()
        val rows = a.findViewById<RecyclerView>(R.id.rvMovieRows)
        // Waits until the adapter holds more than three rows before looking for the title in the
        // first one.
        StubBackend.settle(6000) { rows.adapter!!.itemCount > 3 }
        // beforeOpen runs with the tab loaded but the browser still closed, so a change here shows
        // only in the browser.
        beforeOpen(a)
        val title = views(laidOut(rows)[0]).filterIsInstance<TextView>().first { it.text.startsWith("Continuar viendo") }
        title.performClick()
        val d = ShadowDialog.getLatestDialog()
        // The status line starts with "Cargando" while a page loads; the wait ends once it shows a
        // count or an error.
        StubBackend.settle(4000) { !status(d).startsWith("Cargando") }
        return a to d
    }

    /**
     * Lays out at 1080 wide and 40000 tall, so a long list gets all its rows at once instead of
     * only what fits on a screen.
     */
    private fun laidOut(v: ViewGroup) = Screens.laidOut(v, 1080, 40000)
    /**
     * Collects v and all its descendants depth-first, in child order.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Keeps only shown views with non-blank text, so hidden buttons and empty labels drop out.
     */
    private fun texts(v: View): List<String> = views(v).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    private fun root(d: Dialog) = d.window!!.decorView
    /** The line under the title: loading, count or error. */
    private fun status(d: Dialog) = views(root(d)).filterIsInstance<TextView>()[3].text.toString()
    private fun button(v: View, label: String) = views(v).filterIsInstance<TextView>().first { it.text.toString() == label }
    /**
     * The dialog holds a single ListView; its laid-out children are the cards.
     */
    private fun cards(d: Dialog): List<View> = laidOut(views(root(d)).filterIsInstance<ListView>().single())
    /**
     * Reads the stored history through the repository and keeps the ids of movie entries only.
     */
    private fun movieHistory(): List<String> = runBlocking {
        (repo.getHistory() as Result.Success).data.items.orEmpty().filter { it.contentType == "movie" }.map { it.contentId }
    }

    @Test fun browserPagesLoadsMoreAndDeletes() {
        // Papá has 2 movies in the seed; 99 more make 101, one more than a page holds.
        val (_, d) = browser(afterLogin = {
            runBlocking { for (n in 1..99) check(repo.addToHistory("${9000 + n}", "movie", "Prueba $n", "", 600, 6000) is Result.Success) }
        })
        assertEquals(listOf("‹  Volver", "TU PERFIL · CONTINUAR VIENDO", "Tus películas"), texts(root(d)).take(3))
        // One page holds 100, so the count shows 100 of the 101 entries.
        assertEquals("100 títulos · Reanuda donde lo dejaste o libera tu historial", status(d))
        // The newest entry comes first: Prueba 99 was saved at 600 of 6000, shown as "10 min de
        // 100 min".
        assertEquals(listOf("Prueba 99", "10 min de 100 min", "▶  Reanudar", "Eliminar"), texts(cards(d)[0]))
        button(root(d), "Cargar más").performClick()
        StubBackend.settle(4000) { status(d).startsWith("101") }
        assertEquals("101 títulos · Reanuda donde lo dejaste o libera tu historial", status(d))
        // With all 101 loaded, "Cargar más" is hidden.
        assertFalse(button(root(d), "Cargar más").isShown)

        button(cards(d)[0], "Eliminar").performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("¿Eliminar del historial?", "Prueba 99"), texts(confirm.window!!.decorView).take(2))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StubBackend.settle(4000) { status(d).startsWith("100") }
        assertEquals("100 títulos · Reanuda donde lo dejaste o libera tu historial", status(d))
        // Deleting Prueba 99 moves Prueba 98 to the front.
        assertEquals("Prueba 98", texts(cards(d)[0]).first())
        // Id 9099 is 9000 + 99, the entry just deleted; 9098 remains stored.
        assertFalse("9099" in movieHistory())
        assertTrue("9098" in movieHistory())
    }

    @Test fun resumeOpensTheMovieDetailAtTheSavedPosition() {
        val (a, d) = browser()
        // Only Papá's two seeded movies are listed.
        assertEquals("2 títulos · Reanuda donde lo dejaste o libera tu historial", status(d))
        val first = cards(d)[0]
        assertEquals(listOf("El Último Viaje (2021)", "30 min de 102 min"), texts(first).take(2))
        button(first, "▶  Reanudar").performClick()
        // Resuming closes the browser and opens the movie's detail view in MainActivity.
        StubBackend.settle(3000) { a.movieDetailView != null }
        assertFalse(d.isShowing)
        val detail = a.movieDetailView!!
        assertEquals("El Último Viaje (2021)", detail.findViewById<TextView>(R.id.tvDetailTitle).text)
        // The play label reads "Reanudar" because a saved position exists.
        assertEquals("Reanudar", detail.findViewById<TextView>(R.id.tvDetailPlayLabel).text)
    }

    @Test fun failedPageSaysSoAndOffersARetry() {
        // Papá's profile is deleted from another device while the tab is open: the panel refuses its history.
        val (_, d) = browser(beforeOpen = { check(runBlocking { repo.deleteProfile(1) } is Result.Success) })
        // A refused page shows the error text in the status line, with a retry button and no
        // cards.
        assertEquals("No se pudo cargar. Vuelve a intentarlo.", status(d))
        assertTrue(button(root(d), "Reintentar").isShown)
        assertTrue(cards(d).isEmpty())
    }
}
