/*
 * Login reply parsed by Gson; every field except success is nullable, and dnsServers defaults to
 * null.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val success: Boolean,
    val token: String?,
    val message: String?,
    val code: String?,
    val user: UserData?,
    @SerializedName("dns_servers") val dnsServers: List<DnsServer>? = null
)
