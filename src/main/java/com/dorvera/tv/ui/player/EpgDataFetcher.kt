/*
 * Runs a blocking GET through the activity's shared httpClient and returns the body text, or null
 * when there is none.
 */
package com.dorvera.tv.ui.player

import okhttp3.Request

class EpgDataFetcher(private val url: String, private val activity: PlayerActivity) {
    suspend operator fun invoke(): String? {
        val request = Request.Builder().url(url).build()
        return activity.httpClient.newCall(request).execute().body?.string()
    }
}
