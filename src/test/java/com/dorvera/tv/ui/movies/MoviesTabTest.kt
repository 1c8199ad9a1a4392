/*
 * Exercises the modern phone Movies tab against the stub backend. The moviesTab helper signs in,
 * picks profile 1, sets the PIN 4321 and optionally alters the cached catalogue before
 * MainActivity starts, then waits for the rows. Small finders locate chips, rows and posters by
 * their visible text, and the tests then act on the activity's movieCatDetailView and
 * movieDetailView overlays. Favourites are checked twice, once in the activity's movieFavoriteIds
 * and once on the server through AppRepository, so a toggle has to reach both.
 */
package com.dorvera.tv.ui.movies

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.R
import com.dorvera.tv.Screens.texts
import com.dorvera.tv.Screens.laidOut
import com.dorvera.tv.Screens.typePin
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.local.AppDatabase
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.ui.home.MainActivity
import com.dorvera.tv.ui.player.PlayerActivity
import com.dorvera.tv.ui.profiles.ProfilesActivity
import com.dorvera.tv.utils.ParentalGuard
import com.dorvera.tv.utils.PlaylistCatalogStore
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Phone Movies tab (modern): chips, rows, hero, search, category overlays, movie detail and play. */
@RunWith(RobolectricTestRunner::class)
class MoviesTabTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun seed() {
        StubBackend.reset()
    }

    /** Logs in as demo, syncs the catalogue, chooses Papá in ProfilesActivity, starts Main (Home) and taps Movies. */
    private fun moviesTab(beforeStart: () -> Unit = {}): MainActivity {
        StubBackend.signIn()
        val home = StubBackend.chooseProfile(1)
        ParentalGuard.setPin(app, "4321")
        // beforeStart runs after sign-in and the PIN but before the activity exists, so any change
        // it makes to the cached catalogue is what the tab first reads.
        beforeStart()
        val a = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        StubBackend.settle(2000)
        a.findViewById<View>(R.id.tabMovies).performClick()
        // The wait ends once the "Infantil" row is laid out. It is the last category
        // alphabetically, so every row is present by then.
        StubBackend.settle(6000) { rowTitles(a).contains("Infantil") }
        return a
    }

    /**
     * The first text of a row is its header, and firstOrNull yields null for a laid-out row that
     * has no text.
     */
    private fun rowTitles(a: MainActivity) = laidOut(a.findViewById(R.id.rvMovieRows)).map { texts(it).firstOrNull() }
    private fun row(a: MainActivity, title: String): View =
        laidOut(a.findViewById(R.id.rvMovieRows)).first { it.findViewById<TextView>(R.id.tvRowCategory)?.text == title }
    private fun chip(a: MainActivity, name: String): View =
        laidOut(a.findViewById(R.id.rvMovieCategories), 6000, 200).first { texts(it) == listOf(name) }
    /**
     * Matches any poster that shows the name among its texts, which also works for posters with
     * extra labels.
     */
    private fun poster(rv: RecyclerView, name: String): View = laidOut(rv, 6000, 1500).first { name in texts(it) }
    /**
     * Flattens every text of each overlay item. That is why an adult overlay item reads as "★",
     * "5.0" and then the title.
     */
    private fun overlayTitles(a: MainActivity) = laidOut(a.movieCatDetailView!!.findViewById(R.id.rvDetailMovies)).flatMap { texts(it) }
    private fun favourites(): List<String> = runBlocking {
        (AppRepository(SessionManager(app)).getFavorites() as Result.Success).data.favorites.orEmpty().filter { it.contentType == "movie" }.map { it.contentId }
    }

    @Test fun tabShowsChipsRowsHeroAndSearch() {
        val a = moviesTab()
        // There is no all-titles chip here, unlike the classic view, and the adult category is
        // listed among the chips.
        assertEquals(listOf("Acción", "Adultos XXX", "Comedia", "Drama", "Infantil"),
            laidOut(a.findViewById(R.id.rvMovieCategories), 6000, 200).map { texts(it).single() })
        val titles = rowTitles(a)
        // Four built-in rows come before the category rows, and the category rows follow in
        // alphabetical order.
        assertEquals(listOf("Continuar viendo  ›", "Top 10 películas", "Recién agregadas", "Mis favoritos", "Acción"), titles.take(5))
        // Adult titles are left out of the rows.
        assertFalse(laidOut(a.findViewById(R.id.rvMovieRows)).flatMap { texts(it) }.any { "XXX" in it && it != "Adultos XXX" })
        assertTrue(texts(row(a, "Mis favoritos")).contains("Horizonte (2023)"))
        // The hero is filled asynchronously. Its title ends with ")" because the titles carry the
        // year, as in "(2023)".
        StubBackend.settle(1000) { a.findViewById<TextView>(R.id.tvHeroTitle).text.isNotEmpty() }
        assertTrue(a.findViewById<TextView>(R.id.tvHeroTitle).text.endsWith(")"))

        // A non-empty query hides the rows and fills rvMoviesSearch. The last text of each result
        // item is its title.
        a.findViewById<EditText>(R.id.etSearchMovies).setText("boda")
        val search = a.findViewById<RecyclerView>(R.id.rvMoviesSearch)
        StubBackend.settle(2000) { search.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvMovieRows).visibility)
        assertEquals(listOf("Boda Inesperada (2022)"), laidOut(search).map { texts(it).last() })
        a.findViewById<EditText>(R.id.etSearchMovies).setText("")
        // Clearing the query restores the rows at once, which is why no settle comes before these
        // asserts.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvMovieRows).visibility)
        assertEquals(View.GONE, search.visibility)

        // The category search filters the chips: "com" keeps only "Comedia".
        a.findViewById<EditText>(R.id.etSearchMovieCategory).setText("com")
        StubBackend.settle(1000) { a.findViewById<RecyclerView>(R.id.rvMovieCategories).adapter!!.itemCount == 1 }
        assertEquals(listOf("Comedia"), laidOut(a.findViewById(R.id.rvMovieCategories), 6000, 200).map { texts(it).single() })
    }

    @Test fun adultCategoryAsksForThePinFromChipAndRowTitleAndStaysClosedOnAWrongOne() {
        val a = moviesTab()
        // The same checks run for both ways of opening the adult category, first its chip and then
        // its row header.
        for (open in listOf({ chip(a, "Adultos XXX").performClick() },
                            { row(a, "Adultos XXX").findViewById<View>(R.id.tvRowCategory).performClick() })) {
            open(); StubBackend.settle(500)
            // typePin returns the dialog it typed into. A wrong PIN keeps that dialog open and
            // leaves no overlay behind.
            val d = typePin("1111")
            assertTrue(d.isShowing)
            assertEquals("PIN incorrecto", d.findViewById<TextView>(R.id.tvError).text)
            assertNull(a.movieCatDetailView)
            // Cancelling must not open the overlay either, so the check is repeated after the
            // dialog is gone.
            d.findViewById<View>(R.id.btnCancel).performClick(); StubBackend.settle(300)
            assertNull(a.movieCatDetailView)
        }
        // The correct PIN closes the dialog, and the overlay then loads the single adult movie.
        chip(a, "Adultos XXX").performClick(); StubBackend.settle(500)
        assertFalse(typePin("4321").isShowing)
        StubBackend.settle(2000) { a.movieCatDetailView?.findViewById<TextView>(R.id.tvDetailCount)?.text == "1 películas" }
        assertEquals(listOf("★", "5.0", "Noches Prohibidas XXX"), overlayTitles(a))
    }

    @Test fun builtInRowsOpenTheirOverlaysWithSearchAndEmptyState() {
        val a = moviesTab()
        row(a, "Top 10 películas").findViewById<View>(R.id.tvRowCategory).performClick()
        // The hidden progress bar marks the end of the overlay's load, and that load is what fills
        // the count and the list.
        StubBackend.settle(3000) { a.movieCatDetailView?.findViewById<View>(R.id.progressDetail)?.visibility == View.GONE }
        val top = a.movieCatDetailView!!
        assertEquals("Top 10 películas", top.findViewById<TextView>(R.id.tvDetailCategory).text)
        // This built-in overlay holds 7 movies from the catalogue, even though its header says Top
        // 10.
        assertEquals("7 películas", top.findViewById<TextView>(R.id.tvDetailCount).text)
        assertEquals("Horizonte (2023)", overlayTitles(a)[2])
        // "zzz" matches nothing and shows the empty layout. "viaje" hides the empty layout again
        // and lists the matching title last.
        top.findViewById<EditText>(R.id.etDetailSearch).setText("zzz")
        StubBackend.settle(500)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.layoutDetailEmpty).visibility)
        top.findViewById<EditText>(R.id.etDetailSearch).setText("viaje")
        StubBackend.settle(500)
        assertEquals(View.GONE, top.findViewById<View>(R.id.layoutDetailEmpty).visibility)
        assertEquals("El Último Viaje (2021)", overlayTitles(a).last())

        // Back closes the overlay, so the rows underneath can be tapped again.
        a.onBackPressed(); StubBackend.settle(500)
        // The "more" button opens the same kind of overlay as tapping the row header does.
        row(a, "Recién agregadas").findViewById<View>(R.id.btnRowMore).performClick()
        StubBackend.settle(3000) { a.movieCatDetailView?.findViewById<View>(R.id.progressDetail)?.visibility == View.GONE }
        assertTrue(overlayTitles(a).containsAll(listOf("Horizonte (2023)", "La Carta (2017)", "Fuego Cruzado (2019)")))

        // Horizonte is the only favourite: un-favourite it in its detail, then "Mis favoritos" opens empty.
        a.onBackPressed(); StubBackend.settle(500)
        poster(row(a, "Mis favoritos").findViewById(R.id.rvRowMovies), "Horizonte (2023)").performClick()
        StubBackend.settle(2000) { a.movieDetailView != null }
        a.movieDetailView!!.findViewById<View>(R.id.btnDetailFavorite).performClick()
        // "2006" is the id the test treats as Horizonte's. The wait covers the local set, and the
        // next line checks that the change also reached the server.
        StubBackend.settle(3000) { "2006" !in a.movieFavoriteIds }
        assertFalse("2006" in favourites())
        a.onBackPressed(); StubBackend.settle(500)
        // With no favourite left, the favourites overlay reports "0 películas" and shows its empty
        // message.
        row(a, "Mis favoritos").findViewById<View>(R.id.tvRowCategory).performClick()
        StubBackend.settle(3000) { a.movieCatDetailView?.findViewById<View>(R.id.progressDetail)?.visibility == View.GONE }
        val favs = a.movieCatDetailView!!
        assertEquals("0 películas", favs.findViewById<TextView>(R.id.tvDetailCount).text)
        assertEquals(View.VISIBLE, favs.findViewById<View>(R.id.layoutDetailEmpty).visibility)
        assertTrue(texts(favs).contains("No hay películas para mostrar"))
    }

    @Test fun movieDetailShowsSynopsisFromVodInfoSimilarAndTogglesTheFavourite() {
        // The cached catalogue lacks this movie's plot: the detail asks get_vod_info for it.
        val a = moviesTab(beforeStart = {
            val dao = (PlaylistCatalogStore.getDatabase(app) as AppDatabase).cacheDao()
            runBlocking { dao.insertMovies(dao.getMoviesByIds(listOf("2001")).map { it.copy(plot = null) }) }
        })
        // The cached plot of 2001 was cleared before the activity started, so the text that
        // arrives below can only come from the server request.
        poster(row(a, "Acción").findViewById(R.id.rvRowMovies), "El Último Viaje (2021)").performClick()
        StubBackend.settle(1000) { a.movieDetailView != null }
        val d = a.movieDetailView!!
        assertEquals("El Último Viaje (2021)", d.findViewById<TextView>(R.id.tvDetailTitle).text)
        assertEquals("2021", d.findViewById<TextView>(R.id.tvDetailYear).text)
        val plot = d.findViewById<TextView>(R.id.tvDetailPlot)
        // The plot fills in after the detail opens, so the wait keys on its first words.
        StubBackend.settle(3000) { plot.text.startsWith("Un piloto") }
        assertEquals("Un piloto retirado acepta una última misión a través del desierto.", plot.text)

        // The similar section becomes visible only once its list has loaded, and here it holds one
        // title.
        StubBackend.settle(2000) { d.findViewById<View>(R.id.tvDetailSimilarTitle).visibility == View.VISIBLE }
        assertEquals(listOf("Fuego Cruzado (2019)"), laidOut(d.findViewById(R.id.rvDetailSimilar), 6000, 1500).map { texts(it).last() })

        val fav = d.findViewById<ImageView>(R.id.btnDetailFavorite)
        // The icon's tint is compared as a whole PorterDuffColorFilter, and it must change after
        // the toggle.
        assertEquals(PorterDuffColorFilter(0xFF8C8C8C.toInt(), PorterDuff.Mode.SRC_ATOP), fav.colorFilter)
        fav.performClick()
        // The wait covers the local favourite set, and the server is checked right after.
        StubBackend.settle(3000) { "2001" in a.movieFavoriteIds }
        assertTrue("2001" in favourites())
        assertEquals(PorterDuffColorFilter(0xFFEF4444.toInt(), PorterDuff.Mode.SRC_ATOP), fav.colorFilter)

        poster(d.findViewById(R.id.rvDetailSimilar), "Fuego Cruzado (2019)").performClick()
        // A similar poster replaces movieDetailView with a new view, so the wait keys on the field
        // no longer being d.
        StubBackend.settle(1000) { a.movieDetailView != d }
        assertEquals("Fuego Cruzado (2019)", a.movieDetailView!!.findViewById<TextView>(R.id.tvDetailTitle).text)
    }

    @Test fun playOffersTheSavedPositionAndStartsThePlayerWithTheExtrasItReads() {
        val a = moviesTab()
        poster(row(a, "Acción").findViewById(R.id.rvRowMovies), "El Último Viaje (2021)").performClick()
        StubBackend.settle(1000) { a.movieDetailView != null }
        val d = a.movieDetailView!!
        // Seed history: 1830 s of 6120 watched.
        StubBackend.settle(3000) { d.findViewById<TextView>(R.id.tvDetailPlayLabel).text == "Reanudar" }
        d.findViewById<View>(R.id.btnDetailPlay).performClick()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button resumes from the saved position. The negative one starts from 0, as
        // the last lines check.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StubBackend.settle(100)
        val play: Intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("http://iptv.example:8880/movie/demo/demo1234/2001.mp4", play.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        assertEquals("2001", play.getStringExtra(PlayerActivity.EXTRA_CONTENT_ID))
        assertEquals("movie", play.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE))
        assertEquals("10", play.getStringExtra(PlayerActivity.EXTRA_CATEGORY_ID))
        // The default of true makes this assertion pass only when the extra is present and false.
        assertFalse(play.getBooleanExtra(PlayerActivity.EXTRA_IS_LIVE, true))
        // The default of -1 tells a missing extra apart from a resume point of 0.
        assertEquals(1830, play.getIntExtra(PlayerActivity.EXTRA_RESUME_SECONDS, -1))

        d.findViewById<View>(R.id.btnDetailPlay).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StubBackend.settle(100)
        // Choosing the negative button sends a resume point of 0, not the saved 1830 seconds.
        assertEquals(0, shadowOf(a).nextStartedActivity.getIntExtra(PlayerActivity.EXTRA_RESUME_SECONDS, -1))
    }
}
