/*
 * Gson model of one recommended title. The raw TMDB rating stays private and is exposed only
 * through RatingDisplay's normalization, which runs again on every read of tmdbRating rather than
 * once when the JSON is parsed.
 */
package com.dorvera.tv.data.model

import com.dorvera.tv.utils.RatingDisplay
import com.google.gson.annotations.SerializedName

/**
 * Generated equals and hashCode use the constructor fields, so two items compare by rawTmdbRating
 * rather than by the normalized value.
 */
data class Recommendation(
    val id: Int,
    @SerializedName("content_id") val contentId: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("content_name") val contentName: String,
    @SerializedName("content_logo") val contentLogo: String?,
    @SerializedName("content_backdrop") val contentBackdrop: String?,
    @SerializedName("tmdb_id") val tmdbId: String?,
    @SerializedName("tmdb_rating") private val rawTmdbRating: Float?,
    @SerializedName("tmdb_overview") val tmdbOverview: String?,
    @SerializedName("tmdb_year") val tmdbYear: String?,
    @SerializedName("tmdb_genres") val tmdbGenres: String?,
    val section: String
) {
    // The rating is exposed after normalization by RatingDisplay.
    val tmdbRating: Float?
        get() = RatingDisplay.normalizeVerifiedRating(rawTmdbRating)

    /**
     * Prints the raw rating rather than the normalized one, so logs show the value the server
     * sent.
     */
    override fun toString(): String =
        "Recommendation(id=$id, contentId=$contentId, contentType=$contentType, contentName=$contentName, " +
            "contentLogo=$contentLogo, contentBackdrop=$contentBackdrop, tmdbId=$tmdbId, tmdbRating=$rawTmdbRating, " +
            "tmdbOverview=$tmdbOverview, tmdbYear=$tmdbYear, tmdbGenres=$tmdbGenres, section=$section)"
}
