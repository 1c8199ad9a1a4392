package com.dorvera.tv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvera.tv.utils.ParentalGuard

/**
 * Same fields as CategoryEntity; cachedAt defaults to construction time.
 */
@Entity(tableName = "vod_categories")
data class MovieCategoryEntity(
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
