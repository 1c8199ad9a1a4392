/*
 * Models an operation outcome: success with data, error with message, or loading.
 */
package com.dorvera.tv.data.repository

sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val message: String, val code: String? = null) : Result<Nothing>()
    object Loading : Result<Nothing>()
}
