/*
 * Gson-mapped config reply pairing the app settings with the DNS server list read from
 * dns_servers.
 */
package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    val success: Boolean,
    val app: AppConfig,
    @SerializedName("dns_servers") val dnsServers: List<DnsServer>
)
