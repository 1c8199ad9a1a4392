/*
 * Validation reply with a success flag, message, code, nullable user, app config and dns_servers
 * list.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    val success: Boolean,
    val message: String?,
    val code: String?,
    val user: UserData?,
    val app: AppConfig?,
    @SerializedName("dns_servers") val dnsServers: List<DnsServer>?
)
