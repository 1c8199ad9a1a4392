package com.dorvera.tv.data.local

import com.dorvera.tv.utils.RatingDisplay

/**
 * Rating is private so reads go through getRating; cachedAt records construction time in
 * milliseconds.
 */
data class MovieEntity(
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    private val rating: String?,
    val categoryId: String?,
    val containerExtension: String?,
    val tmdbId: String?,
    val plot: String?,
    val genre: String?,
    val releaseDate: String?,
    val cachedAt: Long = System.currentTimeMillis()
) {
    // The stored value stays raw; callers get the provider rating formatted for display.
    fun getRating(): String? = RatingDisplay.formatProviderRating(rating)
}
