package com.dorvera.tv.data.api

import com.dorvera.tv.utils.Constants
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The one Retrofit client of the backend. The token is read on every request, so setting it
 * takes effect at once without rebuilding the client.
 *
 * Kotlin assigns `RetrofitClient.token = ...`; Kotlin and Java (by reflection on INSTANCE) call
 * `setToken(String?)`. The property setter carries another JVM name so the two don't clash.
 */
object RetrofitClient {

    @Volatile
    @set:JvmName("assignToken")
    var token: String? = null

    fun setToken(value: String?) {
        token = value
    }

    private val authInterceptor = Interceptor { chain ->
        val current = token
        val request = if (current.isNullOrEmpty()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $current").build()
        chain.proceed(request)
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .build()
    }

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
