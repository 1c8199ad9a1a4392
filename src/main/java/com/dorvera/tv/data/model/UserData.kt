/*
 * User account record; Gson maps snake_case keys to serverUrl, expiresAt, deviceLimit and dnsName,
 * and the constructor defaults password and dnsName to null.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class UserData(
    val id: Int,
    val username: String,
    val password: String? = null,
    @SerializedName("server_url") val serverUrl: String,
    val status: String,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("device_limit") val deviceLimit: Int,
    @SerializedName("dns_name") val dnsName: String? = null
)
