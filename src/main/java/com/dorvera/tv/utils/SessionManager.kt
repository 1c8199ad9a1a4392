/*
 * Stores login session, branding, device, UI-style and active-profile values in a DataStore named
 * "session", and serves them synchronously from a shared in-memory map. The first getter call
 * blocks once to copy a DataStore snapshot into that map. Every save method writes DataStore first
 * and only then updates the map, so a later reload also sees the change. Clearing removes keys
 * and, for whole-session clears, drops the map so the next getter reloads it. Active-profile
 * values also use an "active_profile_safe" SharedPreferences file as a fallback, and the server
 * display name, intro and update settings live only in SharedPreferences.
 */
package com.dorvera.tv.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The one session store of the process. Top-level here, so Java reaches it as
 * SessionManagerKt.getDataStore(Context).
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/**
 * Session management via DataStore Preferences.
 * Uses in-memory cache for synchronous reads after initial load.
 */
class SessionManager(private val context: Context) {

    // Everything in the companion, including the cache, belongs to the class and not to an
    // instance, so every SessionManager sees the same map and loaded flag. The keys below name
    // entries in the DataStore file. The cache uses its own short names, which ensureCache maps
    // from these keys.
    companion object {
        val KEY_TOKEN        = stringPreferencesKey("user_token")
        val KEY_USERNAME     = stringPreferencesKey("username")
        val KEY_SERVER_URL   = stringPreferencesKey("server_url")
        val KEY_USER_ID      = stringPreferencesKey("user_id")
        val KEY_APP_NAME     = stringPreferencesKey("app_name")
        val KEY_LOGO_URL     = stringPreferencesKey("logo_url")
        val KEY_PRIMARY_COLOR= stringPreferencesKey("primary_color")
        val KEY_EXPIRES_AT   = stringPreferencesKey("expires_at")
        val KEY_STATUS       = stringPreferencesKey("status")
        val KEY_DEVICE_ID    = stringPreferencesKey("device_id")
        val KEY_PASSWORD     = stringPreferencesKey("user_password")
        val KEY_UI_STYLE     = stringPreferencesKey("ui_style")
        val KEY_PROFILE_ID   = stringPreferencesKey("active_profile_id")
        val KEY_PROFILE_NAME = stringPreferencesKey("active_profile_name")
        val KEY_PROFILE_AVATAR = stringPreferencesKey("active_profile_avatar")

        /**
         * Volatile so the unlocked fast path in ensureCache sees a true written under the lock by
         * another thread.
         */
        @Volatile
        private var cacheLoaded = false
        /**
         * Volatile because ensureCache, invalidate and setActiveProfileImmediate replace the whole
         * map rather than only its entries. A null value means the key is absent or was cleared.
         */
        @Volatile
        private var cache: MutableMap<String, String?> = mutableMapOf()
        private val lock = Any()

        /**
         * Resets the flag and empties the map, so the next getter blocks and reloads everything
         * from DataStore.
         */
        private fun invalidate() { synchronized(lock) { cacheLoaded = false; cache = mutableMapOf() } }
    }

    // Reads DataStore directly, not the cache, and emits again on each change to the store.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[KEY_TOKEN] }

    // Each plain getter loads the cache if needed and returns null when the DataStore key was
    // never written.
    fun getToken(): String? { ensureCache(); return cache["token"] }

    fun getUsername(): String? { ensureCache(); return cache["username"] }

    fun getServerUrl(): String? { ensureCache(); return cache["server"] }

    fun getUserId(): String? { ensureCache(); return cache["userId"] }

    fun getDeviceId(): String? { ensureCache(); return cache["deviceId"] }

    fun getStoredPassword(): String? { ensureCache(); return cache["password"] }

    // The fallback name applies only when no app name is stored. An empty stored string is
    // returned as it is.
    fun getAppName(): String {
        ensureCache()
        return cache["appName"] ?: "Dorvera TV+"
    }
    // Property forms for Kotlin callers; their JVM getters are renamed so getX() stays as it is.
    @get:JvmName("appNameValue") val appName: String get() = getAppName()

    fun getLogoUrl(): String {
        ensureCache()
        return cache["logoUrl"] ?: ""
    }
    @get:JvmName("logoUrlValue") val logoUrl: String get() = getLogoUrl()

    fun getPrimaryColor(): String {
        ensureCache()
        return cache["color"] ?: "#2563eb"
    }
    @get:JvmName("primaryColorValue") val primaryColor: String get() = getPrimaryColor()

    // Uses the same defaults as getAppName and getLogoUrl, but is fed by DataStore updates instead
    // of the cache.
    val appNameFlow: Flow<String> = context.dataStore.data.map { it[KEY_APP_NAME] ?: "Dorvera TV+" }

    val logoUrlFlow: Flow<String> = context.dataStore.data.map { it[KEY_LOGO_URL] ?: "" }

    // Both a null token and an empty string count as logged out.
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty()

    // expiresAt and status are written only to DataStore. They have no cache entry, and no getter
    // in this class reads them.
    suspend fun saveSession(token: String, username: String, serverUrl: String, userId: String, expiresAt: String?, status: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN]      = token
            prefs[KEY_USERNAME]   = username
            prefs[KEY_SERVER_URL] = serverUrl
            prefs[KEY_USER_ID]    = userId
            // A null expiry is stored as an empty string, because a preference value cannot be
            // null.
            prefs[KEY_EXPIRES_AT] = expiresAt ?: ""
            prefs[KEY_STATUS]     = status
        }
        // The cache is touched only after edit returns. If the edit throws, the cache keeps its
        // old values.
        synchronized(lock) {
            cache["token"] = token; cache["username"] = username
            cache["server"] = serverUrl; cache["userId"] = userId
        }
    }

    suspend fun saveAppConfig(appName: String, logoUrl: String, primaryColor: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_APP_NAME]      = appName
            prefs[KEY_LOGO_URL]      = logoUrl
            prefs[KEY_PRIMARY_COLOR] = primaryColor
        }
        synchronized(lock) {
            cache["appName"] = appName; cache["logoUrl"] = logoUrl; cache["color"] = primaryColor
        }
    }

    suspend fun saveDeviceId(deviceId: String) {
        context.dataStore.edit { prefs -> prefs[KEY_DEVICE_ID] = deviceId }
        synchronized(lock) { cache["deviceId"] = deviceId }
    }

    suspend fun savePassword(password: String) {
        context.dataStore.edit { prefs -> prefs[KEY_PASSWORD] = password }
        synchronized(lock) { cache["password"] = password }
    }

    fun getUiStyle(): String {
        ensureCache()
        return cache["uiStyle"] ?: "modern"
    }
    @get:JvmName("uiStyleValue") val uiStyle: String get() = getUiStyle()

    suspend fun setUiStyle(style: String) {
        context.dataStore.edit { prefs -> prefs[KEY_UI_STYLE] = style }
        synchronized(lock) { cache["uiStyle"] = style }
    }

    // A stored "12" yields 12. A missing or non-numeric value such as "abc" falls through to the
    // SharedPreferences id, which defaults to 0.
    fun getActiveProfileId(): Int {
        ensureCache()
        return cache["profileId"]?.toIntOrNull()
            ?: context.getSharedPreferences("active_profile_safe", Context.MODE_PRIVATE).getInt("profile_id", 0)
    }

    fun getActiveProfileName(): String {
        ensureCache()
        // A null entry, as left by clearActiveProfile, makes the getter return the
        // active_profile_safe value instead, which clearActiveProfile also removes.
        return cache["profileName"]
            ?: context.getSharedPreferences("active_profile_safe", Context.MODE_PRIVATE).getString("profile_name", "") ?: ""
    }

    fun getActiveProfileAvatar(): String {
        ensureCache()
        return cache["profileAvatar"]
            ?: context.getSharedPreferences("active_profile_safe", Context.MODE_PRIVATE).getString("profile_avatar", "") ?: ""
    }
    @get:JvmName("activeProfileAvatarValue") val activeProfileAvatar: String get() = getActiveProfileAvatar()

    // Ids of 0 or below, including the fallback default, count as no active profile.
    fun hasActiveProfile(): Boolean = getActiveProfileId() > 0

    suspend fun setActiveProfile(id: Int, name: String, avatarUrl: String?) {
        context.dataStore.edit { prefs ->
            prefs[KEY_PROFILE_ID]     = id.toString()
            prefs[KEY_PROFILE_NAME]   = name
            prefs[KEY_PROFILE_AVATAR] = avatarUrl ?: ""
        }
        synchronized(lock) {
            cache["profileId"]     = id.toString()
            cache["profileName"]   = name
            cache["profileAvatar"] = avatarUrl ?: ""
        }
        // Called after the cache update, so the helper can read the new profile through this
        // instance's getters.
        MultiPlaylistHelper.ensureCurrentSaved(context, this)
    }

    // The cache entries are set to null rather than removed, so the getters fall through to the
    // SharedPreferences values. Those values are therefore removed at the end as well.
    suspend fun clearActiveProfile() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_PROFILE_ID)
            prefs.remove(KEY_PROFILE_NAME)
            prefs.remove(KEY_PROFILE_AVATAR)
        }
        synchronized(lock) {
            cache["profileId"] = null
            cache["profileName"] = null
            cache["profileAvatar"] = null
        }
        context.getSharedPreferences("active_profile_safe", Context.MODE_PRIVATE)
            .edit()
            .remove("profile_id")
            .remove("profile_name")
            .remove("profile_avatar")
            .apply()
    }

    // App config, device id, UI style and the intro and update settings are kept. Only
    // credentials, session fields and profile keys are removed.
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USERNAME)
            prefs.remove(KEY_SERVER_URL)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_EXPIRES_AT)
            prefs.remove(KEY_STATUS)
            prefs.remove(KEY_PASSWORD)
            prefs.remove(KEY_PROFILE_ID)
            prefs.remove(KEY_PROFILE_NAME)
            prefs.remove(KEY_PROFILE_AVATAR)
        }
        MultiPlaylistHelper.clearSavedSession(context)
        // Runs last, so the reload that follows reads the store after the removals and after the
        // helper call.
        invalidate()
    }

    // Empties the whole "session" DataStore, including app config and device id. The
    // SharedPreferences files are not touched here.
    suspend fun clearAll() {
        context.dataStore.edit { prefs -> prefs.clear() }
        MultiPlaylistHelper.clearAll(context)
        invalidate()
    }

    // Double-checked locking. The unlocked check keeps loaded reads cheap, and the second check
    // inside the lock stops two threads from both loading.
    private fun ensureCache() {
        if (cacheLoaded) return
        synchronized(lock) {
            if (cacheLoaded) return
            // Blocks the calling thread until DataStore yields its current snapshot, so the first
            // getter called on the main thread waits for disk I/O.
            runBlocking {
                val prefs = context.dataStore.data.first()
                cache = mutableMapOf(
                    "token"         to prefs[KEY_TOKEN],
                    "username"      to prefs[KEY_USERNAME],
                    "server"        to prefs[KEY_SERVER_URL],
                    "userId"        to prefs[KEY_USER_ID],
                    "appName"       to prefs[KEY_APP_NAME],
                    "logoUrl"       to prefs[KEY_LOGO_URL],
                    "color"         to prefs[KEY_PRIMARY_COLOR],
                    "deviceId"      to prefs[KEY_DEVICE_ID],
                    "password"      to prefs[KEY_PASSWORD],
                    "uiStyle"       to prefs[KEY_UI_STYLE],
                    "profileId"     to prefs[KEY_PROFILE_ID],
                    "profileName"   to prefs[KEY_PROFILE_NAME],
                    "profileAvatar" to prefs[KEY_PROFILE_AVATAR]
                )
                // Runs while the lock is still held, after the new map is in place but before
                // cacheLoaded is set.
                MultiPlaylistHelper.syncActiveSlotIfSessionEmpty(context, this@SessionManager)
            }
            cacheLoaded = true
        }
    }

    // ── Server display name / startup-update config ───────────────────────────

    /**
     * Returns the display name for the configured server, stored in the
     * "secure_display" SharedPreferences file.
     * Defaults to "Servidor asignado" when not yet configured.
     */
    fun getServerDisplayName(): String {
        // The trailing elvis only satisfies Kotlin's nullability for the platform return type. The
        // default is already given to getString.
        return context.getSharedPreferences("secure_display", Context.MODE_PRIVATE)
            .getString("server_display_name", "Servidor asignado") ?: "Servidor asignado"
    }

    /** Stores the display name for the configured server. */
    fun setServerDisplayName(displayName: String?) {
        // Passing null to putString removes the key, so getServerDisplayName falls back to its
        // default again.
        context.getSharedPreferences("secure_display", Context.MODE_PRIVATE)
            .edit()
            .putString("server_display_name", displayName)
            .apply()
    }

    /**
     * Stores the intro configuration in the "startup_config"
     * SharedPreferences file.
     */
    fun setIntroConfig(enabled: Boolean, verticalUrl: String?, horizontalUrl: String?) {
        // apply writes asynchronously. Null URLs remove their keys instead of storing null.
        context.getSharedPreferences("startup_config", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("intro_enabled", enabled)
            .putString("intro_vertical_url", verticalUrl)
            .putString("intro_horizontal_url", horizontalUrl)
            .apply()
    }

    /**
     * Stores the latest available update in the "startup_config"
     * SharedPreferences file.
     */
    fun setUpdateConfig(
        versionCode: Int,
        versionName: String?,
        apkUrl: String?,
        force: Boolean,
        releaseNotes: String?
    ) {
        // All five values go into one editor, so they are committed together.
        context.getSharedPreferences("startup_config", Context.MODE_PRIVATE)
            .edit()
            .putInt("update_latest_version_code", versionCode)
            .putString("update_latest_version_name", versionName)
            .putString("update_apk_url", apkUrl)
            .putBoolean("update_force", force)
            .putString("update_release_notes", releaseNotes)
            .apply()
    }

    /**
     * Stores the minimum supported versionCode.
     */
    fun setUpdateMinVersion(minVersionCode: Int) {
        context.getSharedPreferences("startup_config", Context.MODE_PRIVATE)
            .edit()
            .putInt("update_min_version_code", minVersionCode)
            .apply()
    }

    /**
     * Applies the active profile to the in-memory cache and SharedPreferences
     * immediately, without waiting for DataStore.
     */
    fun setActiveProfileImmediate(id: Int, name: String?, avatarUrl: String?) {
        // Null name and avatar become empty strings, matching what setActiveProfile caches.
        val safeName = name ?: ""
        val safeAvatar = avatarUrl ?: ""
        // Loaded first so the copy below holds every other cached value, not just the profile
        // entries.
        ensureCache()
        // Copies the current map so the profile entries are written into a new map instead of the
        // shared one.
        val updated = HashMap(cache)
        cache = updated
        updated["profileId"] = id.toString()
        updated["profileName"] = safeName
        updated["profileAvatar"] = safeAvatar
        cacheLoaded = true
        // DataStore is not written here. After a reload, the cached profile comes from DataStore,
        // and these values are read only when the DataStore entry is missing or, for the id, not a
        // number.
        context.getSharedPreferences("active_profile_safe", Context.MODE_PRIVATE)
            .edit()
            .putInt("profile_id", id)
            .putString("profile_name", safeName)
            .putString("profile_avatar", safeAvatar)
            .apply()
    }
}
