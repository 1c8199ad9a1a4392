/*
 * Room rows of the live_categories table, each keyed by its string categoryId; cachedAt defaults
 * to construction time.
 */
package com.dorvera.tv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_categories")
data class CategoryEntity(
    @PrimaryKey val categoryId: String,
    val categoryName: String,
    val parentId: Int = 0,
    val sortOrder: Int = 0,
    val cachedAt: Long = System.currentTimeMillis()
)
