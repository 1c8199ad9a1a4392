/*
 * Login request body for Gson; serverUrl has a default but comes before deviceId, so skipping it
 * needs named arguments.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    val username: String,
    val password: String,
    @SerializedName("server_url") val serverUrl: String = "",
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_type") val deviceType: String = "phone"
)
