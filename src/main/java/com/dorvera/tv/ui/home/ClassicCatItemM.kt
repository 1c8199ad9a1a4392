package com.dorvera.tv.ui.home

/**
 * The id is the key for selection and for stable item ids. A count of zero or less shows no count
 * text.
 */
data class ClassicCatItemM(
    val id: String,
    val name: String,
    val count: Int = 0,
    // Set by the classic browse: the synthetic "all" entry, favourites, and the category's own
    // parent and adult flags.
    val isFavorites: Boolean = false,
    val isAll: Boolean = false,
    val parentId: Int = 0,
    val isAdult: Boolean = false
)
