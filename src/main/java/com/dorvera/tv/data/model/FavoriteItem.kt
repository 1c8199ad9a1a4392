/*
 * Gson-mapped favorite entry whose snake_case JSON keys map onto camelCase fields through
 * SerializedName.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the logo is nullable, and addedAt stays a raw string that is not parsed here.
 */
data class FavoriteItem(
    @SerializedName("content_id") val contentId: String,
    @SerializedName("content_type") val contentType: String,
    @SerializedName("content_name") val contentName: String,
    @SerializedName("content_logo") val contentLogo: String?,
    @SerializedName("added_at") val addedAt: String
)
