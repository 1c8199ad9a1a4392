package com.dorvera.tv.data.api

/**
 * Outcome of one catalogue download: the data, or the reason it could not be had.
 */
sealed class FetchResult<out T> {
    data class Success<T>(val data: T) : FetchResult<T>()
    data class Failure(val reason: String) : FetchResult<Nothing>()
}
