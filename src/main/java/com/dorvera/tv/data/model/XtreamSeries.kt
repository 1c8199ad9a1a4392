package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * A series of the IPTV line. lastModified keeps the provider's text (unix seconds).
 */
data class XtreamSeries(
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("cover") val cover: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("last_modified") val lastModified: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("tmdb_id") val tmdbId: String?
)
