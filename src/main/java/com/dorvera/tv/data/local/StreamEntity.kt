/*
 * Holds a Room row for the live_streams table, keyed by streamId; cachedAt defaults to the
 * creation time in milliseconds.
 */
package com.dorvera.tv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "live_streams")
data class StreamEntity(
    @PrimaryKey val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val epgChannelId: String?,
    val categoryId: String?,
    val num: Int?,
    val tvArchive: Int?,
    val cachedAt: Long = System.currentTimeMillis()
)
