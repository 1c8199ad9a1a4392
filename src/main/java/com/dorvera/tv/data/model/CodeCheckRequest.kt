/*
 * Request body whose action defaults to "check", sent with a code and device id.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class CodeCheckRequest(
    val action: String = "check",
    val code: String,
    @SerializedName("device_id") val deviceId: String
)
