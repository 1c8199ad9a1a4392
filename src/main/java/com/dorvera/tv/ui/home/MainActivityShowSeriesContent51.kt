/*
 * Deletes a watch-history item from the carousel through History351.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.utils.History351

internal fun MainActivity.showSeriesContent51(item: WatchHistoryItem) {
        History351.deleteFromCarousel(this, item)
}
