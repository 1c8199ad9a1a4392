package com.dorvera.tv.data.local

/**
 * cachedAt defaults to construction time and is part of equality.
 */
data class StreamEntity(
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val num: Int?,
    val tvArchive: Int?,
    val cachedAt: Long = System.currentTimeMillis()
)
