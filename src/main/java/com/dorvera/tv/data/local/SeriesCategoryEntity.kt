package com.dorvera.tv.data.local

/**
 * Same fields as MovieCategoryEntity; cachedAt defaults to construction time in milliseconds.
 */
data class SeriesCategoryEntity(
    val categoryId: String,
    val categoryName: String,
    val sortOrder: Int = 0,
    val cachedAt: Long = System.currentTimeMillis()
)
