/*
 * One request body shape serves every profile operation, with action choosing the operation and
 * every other field optional.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class ProfilesRequest(
    val action: String,
    @SerializedName("profile_id")
    val profileId: Int? = null,
    val name: String? = null,
    @SerializedName("avatar_id")
    val avatarId: Int? = null,
    val pin: String? = null,
    @SerializedName("is_kids")
    val isKids: Int? = null
)
