package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * Progress and duration are whole seconds. The "mp4" default applies only to Kotlin calls; Gson
 * leaves an absent episode_ext null.
 */
data class WatchHistoryItem(
    @SerializedName("content_id") val contentId: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("content_name") val contentName: String,
    @SerializedName("content_logo") val contentLogo: String?,
    @SerializedName("progress_seconds") val progressSeconds: Int,
    @SerializedName("duration_seconds") val durationSeconds: Int,
    @SerializedName("last_watched") val lastWatched: String,
    val percent: Int? = null,
    @SerializedName("episode_ext") val episodeExt: String? = "mp4",
    // Only episode entries carry these; other entries leave them null.
    @SerializedName("series_id") val seriesId: Int? = null,
    @SerializedName("season_num") val seasonNum: Int? = null,
    @SerializedName("episode_num") val episodeNum: Int? = null
) {
    /** Same value as lastWatched. */
    val watchedAt: String get() = lastWatched

    /** Seconds left to the end. */
    val remainingSeconds: Int get() = durationSeconds - progressSeconds

    /** For an episode entry, its content id is the episode id. */
    val episodeId: String? get() = contentId

    /** Same value as contentLogo. */
    val posterUrl: String? get() = contentLogo
}
