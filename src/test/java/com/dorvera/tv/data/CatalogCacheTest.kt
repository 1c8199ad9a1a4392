/*
 * Tests the catalogue cache end to end against the stub IPTV server: each test resets the stub,
 * signs in without syncing, then runs CacheRepository.syncAll and reads the rows back. One test
 * checks counts, lookups and the per-account database file. Another checks that a refused download
 * fails an empty section but keeps a cached one. The third checks the helpers that read the same
 * database with raw SQL.
 */
package com.dorvera.tv.data

import android.content.Context
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.SectionOutcome
import com.dorvera.tv.data.model.RecommendationsResponse
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.LiveStateGuard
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Catalogue sync into the per-account Room cache, its reads, and the raw-SQL readers of the same file. */
@RunWith(RobolectricTestRunner::class)
class CatalogCacheTest {
    /**
     * This is a getter because each Robolectric test gets a new application object.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StubBackend.reset()

    /** Logs in the way LoginActivity does, then builds the cache the way SyncActivity does. */
    private fun login(user: String, pass: String): CacheRepository =
        CacheRepository(ctx, XtreamService(StubBackend.signIn(user, pass, sync = false, synced = false)))

    private fun sync(repo: CacheRepository) = runBlocking { repo.syncAll { _, _, _ -> } }

    /**
     * Changes the seeded account's password on the stub while the cached session still holds the
     * old one, which is how a refusal is produced.
     */
    private fun setPassword(pass: String) =
        assertEquals(200, StubBackend.admin("account", """{"username":"demo","password":"$pass"}"""))

    @Test
    fun syncLandsInTheAccountDatabaseAndReadsBack() = runBlocking {
        val repo = login("demo", "demo1234")
        assertTrue(repo.isCacheEmpty())
        val steps = mutableListOf<String>()
        // The callback's third argument is the step label; only the last label is asserted.
        val report = repo.syncAll { _, _, label -> steps += label }
        assertEquals(SectionOutcome.Updated(7), report.live)
        assertEquals(SectionOutcome.Updated(8), report.movies)
        assertEquals(SectionOutcome.Updated(4), report.series)
        assertEquals(emptyList<String>(), report.warnings)
        assertEquals("Listo", steps.last())
        // The file name is derived from the active account, so the second login below opens a
        // different, empty database.
        assertTrue(ctx.getDatabasePath(PlaylistCatalogStore.getActiveDatabaseName(ctx)).isFile)

        assertEquals(listOf("Adultos +18", "Deportes", "Entretenimiento", "Infantil", "Noticias"), repo.getLiveCategories().map { it.categoryName })
        // The order is the order the cache returns, with 102 before 101, not ascending ids.
        assertEquals(listOf(102, 101), repo.getStreamsByCategory("1").map { it.streamId })
        assertEquals(listOf(2001, 2002), repo.getMovies("10").map { it.streamId })
        assertEquals(listOf(3001), repo.getSeries("20").map { it.seriesId })
        assertEquals(listOf(2004), repo.searchMovies("boda").map { it.streamId })
        assertEquals(listOf(3002), repo.searchSeries("vecinos").map { it.seriesId })
        assertEquals(listOf(103), repo.searchStreams("DEPORTES").map { it.streamId })
        // Adult rows are not filtered here: 2008 leads the three most recent.
        assertEquals(listOf(2008, 2007, 2006), repo.getRecentMovies(3).map { it.streamId })
        assertEquals(listOf(3001, 3002), repo.getRecentSeries(2).map { it.seriesId })
        // The unknown id 9999 is simply absent; the result is sorted first because the lookup's
        // own order is not asserted.
        val byIds = repo.getMoviesByIds(listOf("2006", "2001", "9999")).sortedBy { it.streamId }
        assertEquals(listOf(2001, 2006), byIds.map { it.streamId })
        assertEquals("8.2", byIds[1].rating)
        assertEquals("13", byIds[1].categoryId)
        assertEquals(listOf(3003), repo.getSeriesByIds(listOf("3003")).map { it.seriesId })
        // Category 19, the adult one, is counted like the rest.
        assertEquals(mapOf("10" to 2, "11" to 2, "12" to 1, "13" to 2, "19" to 1), repo.getMovieCategoryCounts().associate { it.categoryId to it.count })
        assertEquals(mapOf("20" to 1, "21" to 1, "22" to 1, "29" to 1), repo.getSeriesCategoryCounts().associate { it.categoryId to it.count })
        assertEquals(listOf("19"), repo.getAllMovieCategories().filter { it.isAdult }.map { it.categoryId })
        assertEquals(listOf("29"), repo.getAllSeriesCategories().filter { it.isAdult }.map { it.categoryId })
        assertEquals(8, repo.getAllMovies().size)
        assertEquals(4, repo.getAllSeries().size)

        // Another account on the same server has a database of its own.
        assertTrue(login("segunda", "segunda123").isCacheEmpty())
    }

    @Test
    fun aFailedDownloadFailsAnEmptySectionAndKeepsACachedOne() {
        val repo = login("demo", "demo1234")
        setPassword("cambiada")          // the IPTV server now refuses the stored credentials
        val first = sync(repo)
        // Nothing was cached yet, so every section fails and the report has no content.
        assertTrue(first.allFailed)
        assertFalse(first.hasAnyContent)
        assertTrue(first.movies is SectionOutcome.Failed)

        setPassword("demo1234")
        // With the password restored the cache fills, which gives the next refresh something to
        // keep.
        assertEquals(SectionOutcome.Updated(8), sync(repo).movies)

        setPassword("cambiada")
        // forceRefresh downloads again; each refused section keeps its earlier count (7, 8 and 4)
        // and records HTTP 401 as the reason.
        val again = runBlocking { repo.forceRefresh() }
        assertEquals(SectionOutcome.KeptPrevious(7, "HTTP 401"), again.live)
        assertEquals(SectionOutcome.KeptPrevious(8, "HTTP 401"), again.movies)
        assertEquals(SectionOutcome.KeptPrevious(4, "HTTP 401"), again.series)
        assertTrue(again.hasAnyContent)
        // There is one such warning per kept section, three in all.
        assertEquals(3, again.warnings.count { it.endsWith("Se conservó el catálogo anterior.") })
        runBlocking {
            assertEquals(listOf(2001, 2002), repo.getMoviesByCategory("10").map { it.streamId })
            // Summing every live category's streams gives back all 7 cached channels, so the
            // refusal left the live rows whole.
            assertEquals(7, repo.getLiveCategories().sumOf { repo.getStreamsByCategory(it.categoryId).size })
            assertEquals(4, repo.getAllSeries().size)
        }
    }

    @Test
    fun rawSqlReadersFindTheSyncedRows() {
        val repo = login("demo", "demo1234")
        assertEquals(SectionOutcome.Updated(8), sync(repo).movies)

        // LiveStateGuard: category names by id from the catalogue file, adult ones judged by name.
        assertEquals("Adultos +18", LiveStateGuard.categoryName(ctx, "9", "live"))
        assertEquals("Adultos XXX", LiveStateGuard.categoryName(ctx, "19", "movie"))
        assertEquals("Drama", LiveStateGuard.categoryName(ctx, "20", "any"))
        // Id 9 resolves as a live category, but asked for as a movie category it gives null: the
        // kind narrows the lookup, while any matches whatever kind.
        assertNull(LiveStateGuard.categoryName(ctx, "9", "movie"))
        // A neutral title still counts as adult when its category, 29, is an adult one.
        assertTrue(LiveStateGuard.isAdult(ctx, "Título neutro", "29"))
        assertFalse(LiveStateGuard.isAdult(ctx, "Fuego Cruzado (2019)", "10"))

        // Content353: with no package from the server yet, the movies section falls back to the
        // catalogue's top-rated rows (a local row's backdrop is its own poster).
        val res = runBlocking { AppRepository(SessionManager(ctx)).getRecommendations("movies") }
        assertTrue("$res", res is Result.Success)
        val recs = (res as Result.Success<RecommendationsResponse>).data.recommendations
        // Highest rated first: 2006, whose rating is 8.2 above, leads.
        assertEquals(listOf("2006", "2001", "2005"), recs.take(3).map { it.contentId })
        assertEquals("Horizonte (2023)", recs[0].contentName)
        assertEquals(recs[0].contentLogo, recs[0].contentBackdrop)
        // Every fallback row is typed movie, because the section asked for is movies.
        assertTrue(recs.all { it.contentType == "movie" })
    }
}
