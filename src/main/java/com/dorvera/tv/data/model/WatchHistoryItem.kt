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
    @SerializedName("episode_ext") val episodeExt: String? = "mp4"
)
