/*
 * Gson model of a profile response; every field except success may be absent and then stays null.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class ProfilesResponse(
    val success: Boolean,
    val message: String? = null,
    val profiles: List<ProfileItem>? = null,
    val avatars: List<AvatarItem>? = null,
    @SerializedName("profile_id") val profileId: Int? = null,
    val valid: Boolean? = null
) {
    /**
     * Only Gson's reflection can set this field; Kotlin callers can read it but not assign it.
     */
    @SerializedName("device_limit") var deviceLimit: Int? = null
        private set
}
