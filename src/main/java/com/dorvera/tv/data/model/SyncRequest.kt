package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

// Sync requests
data class SyncRequest(
    val action: String,
    @SerializedName("profile_id") val profileId: Int? = null,
    @SerializedName("content_id") val contentId: String? = null,
    @SerializedName("content_type") val contentType: String? = null,
    @SerializedName("content_name") val contentName: String? = null,
    @SerializedName("content_logo") val contentLogo: String? = null,
    @SerializedName("progress_seconds") val progressSeconds: Int? = null,
    @SerializedName("duration_seconds") val durationSeconds: Int? = null,
    @SerializedName("episode_ext") val episodeExt: String? = null
)
