package com.dorvera.tv.utils

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tells the backend that this device logs out, so the account frees the device. Called while the
 * session is still stored, since the request carries its token. A failure (no connection, any
 * status) never stops the logout.
 */
object DeviceLogoutNotifier {
    private const val LOGOUT_URL = Constants.BASE_URL + "logout.php"

    suspend fun notify(sessionManager: SessionManager) {
        val token = sessionManager.getToken()
        if (token.isNullOrEmpty()) return
        val body = JSONObject().put("device_id", sessionManager.getDeviceId() ?: "").toString()
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(LOGOUT_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                connection.responseCode
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }
}
