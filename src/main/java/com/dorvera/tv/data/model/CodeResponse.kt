/*
 * Gson-mapped reply to a code request, carrying the code, status, an optional token and user, and
 * an expiry in minutes.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class CodeResponse(
    val success: Boolean,
    val status: String?,
    val code: String?,
    val message: String?,
    val token: String?,
    val user: UserData?,
    @SerializedName("expires_in_minutes") val expiresInMinutes: Int?
)
