/*
 * Shared compile-time values: the API base URL, the keys under which session and branding data are
 * stored in SharedPreferences, and a polling interval in milliseconds.
 */
package com.dorvera.tv.utils

object Constants {
    const val BASE_URL = "https://api-host.example/api/"
    
    // SharedPreferences keys
    const val PREF_TOKEN = "user_token"
    const val PREF_USER_ID = "user_id"
    const val PREF_USERNAME = "username"
    const val PREF_SERVER_URL = "server_url"
    const val PREF_LOGO_URL = "logo_url"
    const val PREF_APP_NAME = "app_name"
    const val PREF_PRIMARY_COLOR = "primary_color"
    
    // Timer
    const val CODE_CHECK_INTERVAL = 5000L // 5 segundos
}
