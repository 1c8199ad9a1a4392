package com.dorvera.tv.data.local

/**
 * cachedAt defaults to the wall-clock time, in epoch milliseconds, at construction.
 */
data class CategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int = 0,
    val sortOrder: Int = 0,
    val cachedAt: Long = System.currentTimeMillis()
)
