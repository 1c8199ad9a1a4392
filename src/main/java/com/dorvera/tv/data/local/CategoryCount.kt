package com.dorvera.tv.data.local

/**
 * Property names must match the column aliases in the count queries.
 */
data class CategoryCount(
    val categoryId: String,
    val count: Int
)
