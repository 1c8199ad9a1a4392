/*
 * Caches three catalog sections (live channels, movies and series) in Room, each as a category
 * table plus an item table. The replace methods clear both tables of one section and refill them
 * inside a single transaction, so a failure part-way rolls back to the previous contents. Readers
 * list items per category sorted by name, run substring searches capped at 200 rows, take the
 * newest titles, fetch titles by id, count titles per category and count the rows in each table.
 */
package com.dorvera.tv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CacheDao {
    
    // Categories
    @Transaction
    suspend fun replaceLiveSection(categories: List<CategoryEntity>, streams: List<StreamEntity>) {
        // Clearing first matters because REPLACE only overwrites rows with matching keys, so
        // entries missing from the new lists would otherwise survive the refresh.
        clearLiveCategories()
        clearLiveStreams()
        // An empty category list skips the insert and leaves the table empty.
        if (categories.isNotEmpty()) insertLiveCategories(categories)
        // Streams go in batches of 500 within the same transaction: 1,234 streams become inserts
        // of 500, 500 and 234, and an empty list makes no insert call.
        streams.chunked(500).forEach { insertLiveStreams(it) }
    }

    /**
     * Same clear-then-batch-insert pattern as the live section, applied to the movie tables.
     */
    @Transaction
    suspend fun replaceMoviesSection(categories: List<MovieCategoryEntity>, movies: List<MovieEntity>) {
        clearMovieCategories()
        clearMovies()
        if (categories.isNotEmpty()) insertMovieCategories(categories)
        movies.chunked(500).forEach { insertMovies(it) }
    }

    /**
     * Same clear-then-batch-insert pattern, applied to the series tables.
     */
    @Transaction
    suspend fun replaceSeriesSection(categories: List<SeriesCategoryEntity>, series: List<SeriesEntity>) {
        clearSeriesCategories()
        clearSeries()
        if (categories.isNotEmpty()) insertSeriesCategories(categories)
        series.chunked(500).forEach { insertSeries(it) }
    }

    @Query("DELETE FROM live_categories")
    suspend fun clearLiveCategories()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLiveCategories(categories: List<CategoryEntity>)
    
    @Query("SELECT * FROM live_categories ORDER BY categoryName")
    suspend fun getLiveCategories(): List<CategoryEntity>

    // Streams
    @Query("DELETE FROM live_streams")
    suspend fun clearLiveStreams()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLiveStreams(streams: List<StreamEntity>)
    
    /**
     * Equality never matches a NULL categoryId, so uncategorised streams are not returned by any
     * category.
     */
    @Query("SELECT * FROM live_streams WHERE categoryId = :categoryId ORDER BY name")
    suspend fun getStreamsByCategory(categoryId: String): List<StreamEntity>

    /**
     * The query is wrapped in % on both sides, so % or _ typed by the user act as wildcards, and
     * an empty query matches every non-null name up to the 200-row cap.
     */
    @Query("SELECT * FROM live_streams WHERE name LIKE '%' || :query || '%' LIMIT 200")
    suspend fun searchStreams(query: String): List<StreamEntity>

    // Movies
    @Query("DELETE FROM vod_categories")
    suspend fun clearMovieCategories()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovieCategories(categories: List<MovieCategoryEntity>)
    
    @Query("SELECT * FROM vod_categories ORDER BY categoryName")
    suspend fun getMovieCategories(): List<MovieCategoryEntity>

    @Query("DELETE FROM movies")
    suspend fun clearMovies()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<MovieEntity>)
    
    @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY name")
    suspend fun getMoviesByCategory(categoryId: String): List<MovieEntity>

    @Query("SELECT * FROM movies WHERE name LIKE '%' || :query || '%' LIMIT 200")
    suspend fun searchMovies(query: String): List<MovieEntity>

    @Query("SELECT * FROM movies ORDER BY name")
    suspend fun getAllMovies(): List<MovieEntity>

    // Series
    @Query("DELETE FROM series_categories")
    suspend fun clearSeriesCategories()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeriesCategories(categories: List<SeriesCategoryEntity>)
    
    @Query("SELECT * FROM series_categories ORDER BY categoryName")
    suspend fun getSeriesCategories(): List<SeriesCategoryEntity>

    @Query("DELETE FROM series")
    suspend fun clearSeries()
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(series: List<SeriesEntity>)
    
    @Query("SELECT * FROM series WHERE categoryId = :categoryId ORDER BY name")
    suspend fun getSeriesByCategory(categoryId: String): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE name LIKE '%' || :query || '%' LIMIT 200")
    suspend fun searchSeries(query: String): List<SeriesEntity>

    @Query("SELECT * FROM series ORDER BY name")
    suspend fun getAllSeries(): List<SeriesEntity>

    // Recent (Latest)
    @Query("SELECT * FROM movies ORDER BY streamId DESC LIMIT :limit")
    suspend fun getRecentMovies(limit: Int = 30): List<MovieEntity>

    /**
     * Series are treated as newest by lastModified, while the movie query above orders by streamId
     * instead; both return 30 rows unless a limit is passed.
     */
    @Query("SELECT * FROM series ORDER BY lastModified DESC LIMIT :limit")
    suspend fun getRecentSeries(limit: Int = 30): List<SeriesEntity>

    // Details
    @Query("SELECT * FROM movies WHERE streamId IN (:ids)")
    suspend fun getMoviesByIds(ids: List<String>): List<MovieEntity>

    /**
     * Ids with no matching row are simply absent, and the result is not ordered to follow the
     * given list.
     */
    @Query("SELECT * FROM series WHERE seriesId IN (:ids)")
    suspend fun getSeriesByIds(ids: List<String>): List<SeriesEntity>

    /**
     * Rows with a null categoryId are grouped together and reported under a null id.
     */
    @Query("SELECT categoryId, COUNT(*) AS count FROM movies GROUP BY categoryId")
    suspend fun getMovieCategoryCounts(): List<CategoryCount>

    @Query("SELECT categoryId, COUNT(*) AS count FROM series GROUP BY categoryId")
    suspend fun getSeriesCategoryCounts(): List<CategoryCount>

    // Meta
    @Query("SELECT COUNT(*) FROM live_categories")
    suspend fun getLiveCategoriesCount(): Int

    @Query("SELECT COUNT(*) FROM vod_categories")
    suspend fun getMovieCategoriesCount(): Int

    @Query("SELECT COUNT(*) FROM series_categories")
    suspend fun getSeriesCategoriesCount(): Int

    @Query("SELECT COUNT(*) FROM live_streams")
    suspend fun getStreamsCount(): Int

    @Query("SELECT COUNT(*) FROM movies")
    suspend fun getMoviesCount(): Int

    @Query("SELECT COUNT(*) FROM series")
    suspend fun getSeriesCount(): Int
    
    // Clear all
    @Transaction
    suspend fun clearAll() {
        // All six deletes run in one transaction, so either every table is emptied or none is.
        clearLiveCategories()
        clearLiveStreams()
        clearMovieCategories()
        clearMovies()
        clearSeriesCategories()
        clearSeries()
    }
}
