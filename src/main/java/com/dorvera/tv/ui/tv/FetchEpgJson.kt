/*
 * Downloads a URL's response body as text on a fresh OkHttp client with 10-second connect and
 * 15-second read timeouts, returning null on any exception.
 */
package com.dorvera.tv.ui.tv

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

internal fun fetchEpgJson(url: String): String? {
    return try {
        val req = Request.Builder().url(url).build()
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        // Blocks the calling thread, and returns the body even for non-success HTTP statuses.
        client.newCall(req).execute().body?.string()
    } catch (_: Exception) { null }
}
