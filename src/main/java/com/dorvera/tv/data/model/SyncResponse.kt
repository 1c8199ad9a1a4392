/*
 * Sync reply with a success flag, optional message and action, and nullable history, favorites and
 * item lists.
 */
package com.dorvera.tv.data.model

data class SyncResponse(
    val success: Boolean,
    val message: String?,
    val action: String?,
    val history: List<WatchHistoryItem>?,
    val favorites: List<FavoriteItem>?,
    val items: List<WatchHistoryItem>?
)
