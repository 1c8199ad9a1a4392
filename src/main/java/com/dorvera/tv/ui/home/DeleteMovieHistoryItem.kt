/*
 * Hands deleting a watch-history item to History351.deleteFromCarousel with the calling activity.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.utils.History351

suspend fun deleteMovieHistoryItem(activity: MainActivity, item: WatchHistoryItem) {
    History351.deleteFromCarousel(activity, item)
}
