package com.dorvera.tv.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The catalogue cache of one IPTV account. PlaylistCatalogStore builds it by reflection, one file
 * per account, and wipes it on a schema change instead of migrating.
 */
@Database(
    entities = [
        CategoryEntity::class, StreamEntity::class,
        MovieCategoryEntity::class, MovieEntity::class,
        SeriesCategoryEntity::class, SeriesEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
