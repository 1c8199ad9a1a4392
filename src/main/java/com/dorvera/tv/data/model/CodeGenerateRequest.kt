/*
 * Request body whose action defaults to "generate"; deviceType falls back to "phone", as in
 * AuthRequest.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class CodeGenerateRequest(
    val action: String = "generate",
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("device_type") val deviceType: String = "phone"
)
