/*
 * Holds the app's configuration as read by Gson, which maps the snake_case JSON keys in
 * @SerializedName onto these camelCase properties.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class AppConfig(
    val name: String,
    @SerializedName("logo_url") val logoUrl: String,
    @SerializedName("primary_color") val primaryColor: String,
    @SerializedName("code_expiry_minutes") val codeExpiryMinutes: Int
) {
    /**
     * These properties sit in the class body, so the data class's equals, hashCode, toString and
     * copy ignore them and compare only the four constructor values.
     */
    @SerializedName("ui_style") var uiStyle: String? = null
    @SerializedName("intro_enabled") var introEnabled: Boolean = false
    @SerializedName("intro_horizontal_url") var introHorizontalUrl: String? = null
    @SerializedName("intro_vertical_url") var introVerticalUrl: String? = null

    // Auto-update (campos opcionais)
    @SerializedName("update_latest_version_code") var updateLatestVersionCode: Int = 0
    @SerializedName("update_latest_version_name") var updateLatestVersionName: String? = null
    /**
     * Stays 0 when nothing assigns it.
     */
    @SerializedName("update_min_version_code") var updateMinVersionCode: Int = 0
    @SerializedName("update_apk_url") var updateApkUrl: String? = null
    @SerializedName("update_force") var updateForce: Boolean = false
    @SerializedName("update_release_notes") var updateReleaseNotes: String? = null
}
