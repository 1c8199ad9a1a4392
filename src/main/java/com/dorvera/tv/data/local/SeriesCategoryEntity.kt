package com.dorvera.tv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvera.tv.utils.ParentalGuard

/**
 * Same fields as MovieCategoryEntity; cachedAt defaults to construction time in milliseconds.
 */
@Entity(tableName = "series_categories")
data class SeriesCategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val parentId: Int = 0,
    val sortOrder: Int = 0,
    val cachedAt: Long = System.currentTimeMillis()
) {
    /** Adult by its id or name, as the parental checks judge categories. */
    val isAdult: Boolean
        get() = ParentalGuard.isAdult(categoryId, categoryName)
}
