/*
 * Shows cached series matching the query in the search adapter, if present.
 */
package com.dorvera.tv.ui.home

internal suspend fun MainActivity.searchSeriesContent(q: String) { seriesSearchAdapter?.submitList(cacheRepository.searchSeries(q)) }
