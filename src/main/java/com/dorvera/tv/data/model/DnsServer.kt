/*
 * A single DNS server entry with an id, a display name, a URL and a numeric priority.
 */
package com.dorvera.tv.data.model

data class DnsServer(
    val id: Int,
    val name: String,
    val url: String,
    val priority: Int
)
