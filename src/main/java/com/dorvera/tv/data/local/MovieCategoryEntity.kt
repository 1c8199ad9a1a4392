package com.dorvera.tv.data.local

/**
 * Unlike CategoryEntity, there is no parentId; cachedAt defaults to construction time.
 */
data class MovieCategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int = 0,
    val cachedAt: Long = System.currentTimeMillis()
)
