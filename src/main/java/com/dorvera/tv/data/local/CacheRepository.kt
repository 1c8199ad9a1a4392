package com.dorvera.tv.data.local

import android.content.Context
import android.util.Log
import com.dorvera.tv.data.api.FetchResult
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.utils.PlaylistCatalogStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repositorio offline para la caché del proveedor del [XtreamService] dado.
 *
 * La base de datos se obtiene de [PlaylistCatalogStore] para ese servicio. Cada sección (live,
 * películas, series) se reemplaza SOLO si devolvió datos válidos; si una falla, su caché anterior se
 * conserva. El resultado de cada sección queda en [SyncReport].
 */
class CacheRepository(context: Context, private val xtreamService: XtreamService) {

    /**
     * Throws ClassCastException on construction if the store returns something other than an
     * AppDatabase.
     */
    private val dao: CacheDao =
        (PlaylistCatalogStore.getDatabaseForService(context, xtreamService) as AppDatabase).cacheDao()

    /**
     * True only when all three sections have zero rows. One cached section is enough to make it
     * false.
     */
    suspend fun isCacheEmpty(): Boolean = withContext(Dispatchers.IO) {
        dao.getStreamsCount() == 0 && dao.getMoviesCount() == 0 && dao.getSeriesCount() == 0
    }

    /**
     * Descarga, una sección tras otra, categorías + contenido (live, VOD, series) y REEMPLAZA cada
     * sección de la caché. [onProgress] recibe (paso actual, total de pasos, etiqueta).
     *
     * Devuelve un [SyncReport] por sección. Si una descarga falla, esa sección conserva su caché
     * anterior intacta.
     *
     * Registra el resultado en logcat con la etiqueta "SYNC_DEBUG".
     */
    suspend fun syncAll(onProgress: (Int, Int, String) -> Unit): SyncReport = withContext(Dispatchers.IO) {
        // Must match the step numbers 1 to 6 hardcoded in syncLive, syncMovies and syncSeries.
        // Change them together.
        val TOTAL = 6
        onProgress(0, TOTAL, "Preparando...")

        // ---- LIVE ----
        val live = syncLive(onProgress)

        // ---- MOVIES ----
        val movies = syncMovies(onProgress)

        // ---- SERIES ----
        val series = syncSeries(onProgress)

        val report = SyncReport(live = live, movies = movies, series = series)
        val anyContent = report.hasAnyContent
        Log.d("SYNC_DEBUG", "live=$live movies=$movies series=$series hasContent=$anyContent")
        report.warnings.forEach { Log.w("SYNC_DEBUG", it) }
        // The last report always uses (TOTAL, TOTAL), even when every section failed. Only the
        // label tells the two apart.
        onProgress(TOTAL, TOTAL, if (report.hasAnyContent) "Listo" else "Sin contenido")

        report
    }

    private suspend fun syncLive(onProgress: (Int, Int, String) -> Unit): SectionOutcome {
        onProgress(1, 6, "Descargando TV en vivo...")
        // Se descargan las DOS cosas antes de tocar la base.
        val catsRes = xtreamService.fetchLiveCategories()
        val streamsRes = xtreamService.fetchAllLiveStreams()
        // Only one reason is kept, and the categories failure wins over the streams one. Either
        // failure leaves the section untouched.
        val failure = (catsRes as? FetchResult.Failure)?.reason ?: (streamsRes as? FetchResult.Failure)?.reason
        if (failure != null) return keepOrFail(dao.getStreamsCount(), failure)

        val cats = (catsRes as FetchResult.Success).data
        val streams = (streamsRes as FetchResult.Success).data
        // An empty list never wipes the section. With channels already cached they are kept. With
        // nothing cached the result is EmptyValid, not Failed.
        if (streams.isEmpty()) {
            val existing = dao.getStreamsCount()
            return if (existing > 0) SectionOutcome.KeptPrevious(existing, "el servidor devolvió 0 canales")
            else SectionOutcome.EmptyValid
        }

        onProgress(2, 6, "Guardando ${streams.size} canales...")
        return try {
            dao.replaceLiveSection(
                categories = cats.mapIndexed { i, c -> CategoryEntity(c.categoryId, c.categoryName, c.parentId, i) },
                streams = streams.map {
                    StreamEntity(it.streamId, it.name, it.streamIcon, it.epgChannelId, it.categoryId, it.num, it.tvArchive)
                }
            )
            SectionOutcome.Updated(streams.size)
        } catch (e: Exception) {
            // Rethrown so that cancelling the coroutine stops the sync. Otherwise catching
            // Exception would swallow it and report it as a save error.
            if (e is CancellationException) throw e
            Log.e("SYNC_DEBUG", "Error guardando live: ${e.message}", e)
            // The count is read again after the failed save, and that count alone decides between
            // KeptPrevious and Failed.
            keepOrFail(dao.getStreamsCount(), "error al guardar: ${e.message}")
        }
    }

    private suspend fun syncMovies(onProgress: (Int, Int, String) -> Unit): SectionOutcome {
        onProgress(3, 6, "Descargando películas...")
        val catsRes = xtreamService.fetchMovieCategories()
        val moviesRes = xtreamService.fetchAllMovies()
        val failure = (catsRes as? FetchResult.Failure)?.reason ?: (moviesRes as? FetchResult.Failure)?.reason
        if (failure != null) return keepOrFail(dao.getMoviesCount(), failure)

        val cats = (catsRes as FetchResult.Success).data
        val movies = (moviesRes as FetchResult.Success).data
        // Same rule as live: an empty list keeps existing movies, or gives EmptyValid if there
        // were none.
        if (movies.isEmpty()) {
            val existing = dao.getMoviesCount()
            return if (existing > 0) SectionOutcome.KeptPrevious(existing, "el servidor devolvió 0 películas")
            else SectionOutcome.EmptyValid
        }

        onProgress(4, 6, "Guardando ${movies.size} películas...")
        return try {
            dao.replaceMoviesSection(
                categories = cats.mapIndexed { i, c -> MovieCategoryEntity(c.categoryId, c.categoryName, c.parentId, i) },
                movies = movies.map {
                    MovieEntity(
                        it.streamId, it.name, it.streamIcon, it.rating, it.categoryId, it.containerExtension,
                        it.tmdbId, it.plot, it.genre, it.releaseDate
                    )
                }
            )
            SectionOutcome.Updated(movies.size)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("SYNC_DEBUG", "Error guardando movies: ${e.message}", e)
            // The count is read again after the failed save, and that count alone decides between
            // KeptPrevious and Failed.
            keepOrFail(dao.getMoviesCount(), "error al guardar: ${e.message}")
        }
    }

    private suspend fun syncSeries(onProgress: (Int, Int, String) -> Unit): SectionOutcome {
        onProgress(5, 6, "Descargando series...")
        val catsRes = xtreamService.fetchSeriesCategories()
        val seriesRes = xtreamService.fetchAllSeries()
        val failure = (catsRes as? FetchResult.Failure)?.reason ?: (seriesRes as? FetchResult.Failure)?.reason
        if (failure != null) return keepOrFail(dao.getSeriesCount(), failure)

        val cats = (catsRes as FetchResult.Success).data
        val seriesList = (seriesRes as FetchResult.Success).data
        // Same rule as live: an empty list keeps existing series, or gives EmptyValid if there
        // were none.
        if (seriesList.isEmpty()) {
            val existing = dao.getSeriesCount()
            return if (existing > 0) SectionOutcome.KeptPrevious(existing, "el servidor devolvió 0 series")
            else SectionOutcome.EmptyValid
        }

        onProgress(6, 6, "Guardando ${seriesList.size} series...")
        return try {
            dao.replaceSeriesSection(
                categories = cats.mapIndexed { i, c -> SeriesCategoryEntity(c.categoryId, c.categoryName, c.parentId, i) },
                series = seriesList.map {
                    SeriesEntity(
                        it.seriesId, it.name, it.cover, it.plot, it.genre, it.rating, it.categoryId,
                        it.tmdbId, it.lastModified?.toLongOrNull() ?: 0L
                    )
                }
            )
            SectionOutcome.Updated(seriesList.size)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("SYNC_DEBUG", "Error guardando series: ${e.message}", e)
            // The count is read again after the failed save, and that count alone decides between
            // KeptPrevious and Failed.
            keepOrFail(dao.getSeriesCount(), "error al guardar: ${e.message}")
        }
    }

    /** Conserva la caché previa si venía con datos; si estaba vacía, marca la sección como fallida. */
    private fun keepOrFail(existing: Int, reason: String): SectionOutcome =
        if (existing > 0) SectionOutcome.KeptPrevious(existing, reason) else SectionOutcome.Failed(reason)

    // --- LIVE lecturas ---

    suspend fun getLiveCategories(): List<CategoryEntity> = dao.getLiveCategories()
    suspend fun getStreamsByCategory(catId: String): List<StreamEntity> = dao.getStreamsByCategory(catId)
    suspend fun searchStreams(query: String): List<StreamEntity> = dao.searchStreams(query)

    // --- MOVIES lecturas ---

    suspend fun getMovieCategories(): List<MovieCategoryEntity> = dao.getMovieCategories()
    suspend fun getMoviesByCategory(catId: String): List<MovieEntity> = dao.getMoviesByCategory(catId)
    suspend fun getMovies(catId: String): List<MovieEntity> = getMoviesByCategory(catId)
    suspend fun getAllMovieCategories(): List<MovieCategoryEntity> = getMovieCategories()
    suspend fun getAllMovies(): List<MovieEntity> = dao.getAllMovies()
    suspend fun getMovieCategoryCounts(): List<CategoryCount> = dao.getMovieCategoryCounts()

    /** Home: últimas películas de la caché. */
    suspend fun getRecentMovies(limit: Int = 30): List<MovieEntity> = dao.getRecentMovies(limit)

    /** Búsqueda de películas en la caché. */
    suspend fun searchMovies(query: String): List<MovieEntity> = dao.searchMovies(query)

    /** Resuelve películas por id sin pedir nada al servidor. */
    suspend fun getMoviesByIds(ids: List<String>): List<MovieEntity> = dao.getMoviesByIds(ids)

    // --- SERIES lecturas ---

    suspend fun getSeriesCategories(): List<SeriesCategoryEntity> = dao.getSeriesCategories()
    suspend fun getSeriesByCategory(catId: String): List<SeriesEntity> = dao.getSeriesByCategory(catId)
    suspend fun getSeries(catId: String): List<SeriesEntity> = getSeriesByCategory(catId)
    suspend fun getAllSeriesCategories(): List<SeriesCategoryEntity> = getSeriesCategories()
    suspend fun getAllSeries(): List<SeriesEntity> = dao.getAllSeries()
    suspend fun getSeriesCategoryCounts(): List<CategoryCount> = dao.getSeriesCategoryCounts()

    /** Home: últimas series de la caché. */
    suspend fun getRecentSeries(limit: Int = 30): List<SeriesEntity> = dao.getRecentSeries(limit)

    /** Búsqueda de series en la caché. */
    suspend fun searchSeries(query: String): List<SeriesEntity> = dao.searchSeries(query)

    /** Resuelve series por id sin pedir nada al servidor. */
    suspend fun getSeriesByIds(ids: List<String>): List<SeriesEntity> = dao.getSeriesByIds(ids)

    // --- Util ---

    /** Vuelve a descargar el catálogo completo (mismo proceso que [syncAll], sin progreso). */
    suspend fun forceRefresh(): SyncReport = syncAll { _, _, _ -> }

    /** Borra todo el contenido de la caché. */
    suspend fun clearAll() {
        dao.clearAll()
    }
}
