package com.dorvera.tv.data.local

/**
 * Property names must match the column aliases in the count queries. Titles without a category
 * count under a null id.
 */
data class CategoryCount(
    val categoryId: String?,
    val count: Int
)
