/*
 * Gson-mapped profile whose kids and PIN flags arrive as integers and are exposed as booleans
 * through computed properties.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class ProfileItem(
    val id: Int,
    val name: String,
    @SerializedName("avatar_id")
    val avatarId: Int? = null,
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    @SerializedName("is_kids")
    val isKids: Int = 0,
    @SerializedName("has_pin")
    val hasPin: Int = 0,
    @SerializedName("created_at")
    val createdAt: String? = null,
    // Kept so the cached list still carries it for ParentalProfile358's PIN reset.
    @SerializedName("parental_reset_at")
    val parentalResetAt: String? = null
) {
    /**
     * True only when has_pin is exactly 1, so 0 or any other value means no PIN.
     */
    val requiresPin: Boolean
        get() = hasPin == 1

    /**
     * Follows the same rule as requiresPin: only 1 counts as a kids profile.
     */
    val kids: Boolean
        get() = isKids == 1
}
