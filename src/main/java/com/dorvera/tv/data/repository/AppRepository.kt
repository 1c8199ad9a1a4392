/*
 * Wraps the backend API for a TV client. Each suspend method switches to Dispatchers.IO, makes one
 * call through the shared RetrofitClient or delegates to Content353 or Offline356, and returns
 * Result.Success or a Result.Error carrying a Spanish user-facing message. getConfig, login,
 * checkCode and validateToken write what they receive into SessionManager. The auth methods also
 * keep RetrofitClient.token in step with the stored token, so later calls go out with it. Sync
 * calls read the active profile id at call time, and methods with a try block report any exception
 * as a connection error.
 */
package com.dorvera.tv.data.repository

import com.dorvera.tv.data.api.ApiService
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.data.model.AuthRequest
import com.dorvera.tv.data.model.AuthResponse
import com.dorvera.tv.data.model.CodeCheckRequest
import com.dorvera.tv.data.model.CodeGenerateRequest
import com.dorvera.tv.data.model.CodeResponse
import com.dorvera.tv.data.model.ConfigResponse
import com.dorvera.tv.data.model.ProfilesRequest
import com.dorvera.tv.data.model.ProfilesResponse
import com.dorvera.tv.data.model.RecommendationsResponse
import com.dorvera.tv.data.model.SyncRequest
import com.dorvera.tv.data.model.SyncResponse
import com.dorvera.tv.data.model.ValidateResponse
import com.dorvera.tv.utils.Content353
import com.dorvera.tv.utils.DeviceLogoutNotifier
import com.dorvera.tv.utils.Offline356
import com.dorvera.tv.utils.Playlist357
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state besides sessionManager. The token, active profile and config live in
 * SessionManager and RetrofitClient's shared token, so any repository instances see the same
 * values.
 */
class AppRepository(private val sessionManager: SessionManager) {

    init {
        // Seeds the shared client token from storage at construction, so calls made before login
        // or validateToken already carry a previously saved token.
        RetrofitClient.token = sessionManager.getToken()
    }

    /**
     * A getter, not a stored value: RetrofitClient.instance is read on every access, so a replaced
     * client instance is picked up without rebuilding the repository.
     */
    private val api: ApiService get() = RetrofitClient.instance
    /**
     * Also read on each access, so sync calls use whichever profile is active when the request is
     * built. For example, after a profile switch the next getHistory sends the new id.
     */
    private val pid: Int get() = sessionManager.getActiveProfileId()

    suspend fun getConfig(): Result<ConfigResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getConfig()
            // Needs both HTTP success and success == true in the body. With a null body the safe
            // call yields null, which is not true, so it falls to the error branch.
            if (response.isSuccessful && response.body()?.success == true) {
                val config = response.body()!!
                sessionManager.setIntroConfig(
                    config.app.introEnabled,
                    config.app.introVerticalUrl,
                    config.app.introHorizontalUrl
                )
                sessionManager.setUpdateConfig(
                    versionCode    = config.app.updateLatestVersionCode,
                    versionName    = config.app.updateLatestVersionName,
                    apkUrl         = config.app.updateApkUrl,
                    force          = config.app.updateForce,
                    releaseNotes   = config.app.updateReleaseNotes
                )
                sessionManager.setUpdateMinVersion(config.app.updateMinVersionCode)
                sessionManager.saveAppConfig(
                    config.app.name,
                    config.app.logoUrl,
                    config.app.primaryColor
                )
                // Only a non-null, non-empty uiStyle overwrites the stored one. A missing or empty
                // value keeps the previous style.
                config.app.uiStyle?.let { if (it.isNotEmpty()) sessionManager.setUiStyle(it) }
                Result.Success(config)
            } else {
                Result.Error("Error al obtener configuración")
            }
        } catch (e: Exception) {
            // Any exception from the call or from reading config.app lands here, so parse errors
            // show the same no-connection message.
            Result.Error("Sin conexión. Verifica tu internet.")
        }
    }

    suspend fun login(username: String, password: String, serverUrl: String = "", deviceId: String, deviceName: String, deviceType: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.login(AuthRequest(username, password, "", deviceId, deviceName, deviceType))
                if (response.isSuccessful) {
                    // A 2xx response without a body makes !! throw, and the catch below reports
                    // that as a network failure.
                    val body = response.body()!!
                    // A login counts only when success is true and both token and user are
                    // present. Otherwise the server's message and code are forwarded, with a fixed
                    // text when the message is null.
                    if (body.success && body.token != null && body.user != null) {
                        sessionManager.setServerDisplayName(body.user.dnsName)
                        // The session is saved before RetrofitClient.token changes. user.id is
                        // stored as a string.
                        sessionManager.saveSession(
                            body.token,
                            body.user.username,
                            body.user.serverUrl,
                            body.user.id.toString(),
                            body.user.expiresAt,
                            body.user.status
                        )
                        // The typed password is kept with the session, whereas checkCode can only
                        // save one when the server returns it.
                        sessionManager.savePassword(password)
                        // Switching the shared token here makes every following request go out
                        // with this user's token.
                        RetrofitClient.token = body.token
                        // Called last, once the session and token are in place, with the full
                        // response.
                        Playlist357.authMetadata(body)
                        Result.Success(body)
                    } else {
                        // body.code travels as the Result's second argument, so callers can branch
                        // on a server code instead of the message text.
                        Result.Error(body.message ?: "Credenciales incorrectas", body.code)
                    }
                } else {
                    // A non-2xx status is shown with its number, e.g. a 503 becomes "Error del
                    // servidor: 503".
                    Result.Error("Error del servidor: ${response.code()}")
                }
            } catch (e: Exception) {
                Result.Error("Sin conexión. Verifica tu red e intenta de nuevo.")
            }
        }

    /**
     * Nothing is written to the session here; the whole CodeResponse goes back to the caller.
     */
    suspend fun generateCode(deviceId: String, deviceName: String, deviceType: String): Result<CodeResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.handleCode(CodeGenerateRequest(deviceId = deviceId, deviceName = deviceName, deviceType = deviceType))
                if (response.isSuccessful && response.body()?.success == true) {
                    Result.Success(response.body()!!)
                } else {
                    Result.Error("Error al generar código")
                }
            } catch (e: Exception) {
                Result.Error("Sin conexión al servidor")
            }
        }

    suspend fun checkCode(code: String, deviceId: String): Result<CodeResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.checkCode(CodeCheckRequest(code = code, deviceId = deviceId))
                // Any 2xx is a Success whatever body.status says, so the caller reads the status
                // itself. Only an activated response with both token and user changes the session.
                if (response.isSuccessful) {
                    val body = response.body()!!
                    // Save session if activated
                    if (body.status == "activated" && body.token != null && body.user != null) {
                        sessionManager.setServerDisplayName(body.user.dnsName)
                        sessionManager.saveSession(
                            body.token,
                            body.user.username,
                            body.user.serverUrl,
                            body.user.id.toString(),
                            body.user.expiresAt,
                            body.user.status
                        )
                        // A password is saved only when the server sends one; otherwise any
                        // previously saved password stays as is.
                        body.user.password?.let { sessionManager.savePassword(it) }
                        RetrofitClient.token = body.token
                    }
                    Result.Success(body)
                } else {
                    Result.Error("Error al verificar código")
                }
            } catch (e: Exception) {
                Result.Error("Sin conexión al servidor")
            }
        }

    suspend fun validateToken(): Result<ValidateResponse> =
        withContext(Dispatchers.IO) {
            try {
                val token = sessionManager.getToken()
                // Without a stored token it returns the NO_TOKEN code at once and makes no network
                // request.
                if (token.isNullOrEmpty()) return@withContext Result.Error("Sin sesión", "NO_TOKEN")
                // Re-syncs the shared client token with storage, so the request checks the same
                // token that is stored.
                RetrofitClient.token = token
                val response = api.validateToken()
                when {
                    !response.isSuccessful -> {
                        // The status is taken through Offline356.validationCode rather than
                        // response.code(). Only 401 or 410 from it yields the EXPIRED code; any
                        // other value gives an error without a code, so callers can tell an ended
                        // session from a transient failure.
                        val code = Offline356.validationCode(response)
                        if (code == 401 || code == 410) Result.Error("Sesión expirada", "EXPIRED")
                        else Result.Error("No fue posible comprobar la sesión")
                    }
                    else -> {
                        val body = response.body()!!
                        // Branding is stored only when success is true. The method still returns
                        // Success when success is false, leaving the caller to inspect
                        // body.success.
                        if (body.success) {
                            body.app?.let {
                                sessionManager.saveAppConfig(it.name, it.logoUrl, it.primaryColor)
                            }
                        }
                        // The display name is updated whenever a non-empty dnsName arrives, even
                        // with success false. A null or empty dnsName keeps the stored name.
                        body.user?.dnsName?.takeIf { it.isNotEmpty() }?.let {
                            sessionManager.setServerDisplayName(it)
                        }
                        Playlist357.authMetadata(body)
                        Result.Success(body)
                    }
                }
            } catch (e: Exception) {
                Result.Error("Sin conexión al servidor")
            }
        }

    /**
     * The cast is unchecked: at runtime only Result is checked, not its type argument, so a
     * mismatched body would fail where the caller reads it. There is no try here, so anything
     * Content353 throws reaches the caller.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getRecommendations(section: String = "home_row"): Result<RecommendationsResponse> =
        withContext(Dispatchers.IO) { Content353.recommendations(this@AppRepository, section) as Result<RecommendationsResponse> }

    /**
     * Progress and duration are in seconds. This and the other sync calls treat any 2xx as Success
     * without looking at the body.
     */
    suspend fun addToHistory(contentId: String, contentType: String, contentName: String, contentLogo: String, stopTimeSeconds: Int, totalDurationSeconds: Int, episodeExt: String = "mp4"): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.sync(
                    SyncRequest(
                        action         = "add_history",
                        profileId      = pid,
                        contentId      = contentId,
                        contentType    = contentType,
                        contentName    = contentName,
                        contentLogo    = contentLogo,
                        progressSeconds = stopTimeSeconds,
                        durationSeconds = totalDurationSeconds,
                        episodeExt     = episodeExt
                    )
                )
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al guardar historial")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun deleteFromHistory(contentId: String): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.sync(
                    SyncRequest(
                        action    = "delete_history",
                        profileId = pid,
                        contentId = contentId
                    )
                )
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al eliminar historial")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun getContinueWatching(): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Only the action name and profile id are set. The same SyncRequest shape serves
                // every sync action, and fields not named here keep SyncRequest's defaults.
                val response = api.sync(SyncRequest(action = "get_continue_watching", profileId = pid))
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al cargar continuar viendo")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    /**
     * contentLogo may be null here, unlike in addToHistory, where it is a non-null String.
     */
    suspend fun toggleFavorite(contentId: String, contentType: String, contentName: String, contentLogo: String?): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.sync(
                    SyncRequest(
                        action      = "toggle_favorite",
                        profileId   = pid,
                        contentId   = contentId,
                        contentType = contentType,
                        contentName = contentName,
                        contentLogo = contentLogo
                    )
                )
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al actualizar favoritos")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun getHistory(): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.sync(SyncRequest(action = "get_history", profileId = pid))
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al cargar historial")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun getFavorites(): Result<SyncResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.sync(SyncRequest(action = "get_favorites", profileId = pid))
                if (response.isSuccessful) Result.Success(response.body()!!)
                else Result.Error("Error al cargar favoritos")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    // ── Profiles ──
    suspend fun getProfiles(): Result<ProfilesResponse> =
        withContext(Dispatchers.IO) { Offline356.profiles(this@AppRepository) }

    suspend fun getAvatars(): Result<ProfilesResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Avatars go through the profiles endpoint with only the action set. A false
                // success flag is an error even on a 2xx response.
                val response = api.profiles(ProfilesRequest(action = "avatars"))
                if (response.isSuccessful && response.body()?.success == true)
                    Result.Success(response.body()!!)
                else Result.Error("Error al cargar avatares")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun createProfile(name: String, avatarId: Int?, pin: String?, isKids: Boolean = false): Result<ProfilesResponse> =
        withContext(Dispatchers.IO) {
            try {
                // A null pin is sent as an empty string and isKids as 1 or 0, so this request
                // always carries both fields.
                val response = api.profiles(ProfilesRequest(
                    action   = "create",
                    name     = name,
                    avatarId = avatarId,
                    pin      = pin ?: "",
                    isKids   = if (isKids) 1 else 0
                ))
                // On failure the server's message is used when a body exists. Retrofit's body() is
                // null for non-2xx responses, so those get the fixed text.
                if (response.isSuccessful && response.body()?.success == true)
                    Result.Success(response.body()!!)
                else Result.Error(response.body()?.message ?: "Error al crear el perfil")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    /**
     * Every field but profileId may be null, and nulls are passed through rather than defaulted.
     * For example, isKids = null stays null while false becomes 0, unlike createProfile, which
     * always sends 0 or 1.
     */
    suspend fun updateProfile(profileId: Int, name: String? = null, avatarId: Int? = null, pin: String? = null, isKids: Boolean? = null): Result<ProfilesResponse> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.profiles(ProfilesRequest(
                    action    = "update",
                    profileId = profileId,
                    name      = name,
                    avatarId  = avatarId,
                    pin       = pin,
                    isKids    = isKids?.let { if (it) 1 else 0 }
                ))
                if (response.isSuccessful && response.body()?.success == true)
                    Result.Success(response.body()!!)
                else Result.Error(response.body()?.message ?: "Error al actualizar el perfil")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    suspend fun deleteProfile(profileId: Int): Result<ProfilesResponse> =
        withContext(Dispatchers.IO) {
            try {
                // Returns the response as is; the active profile stored in SessionManager is not
                // changed here, even when it is the one deleted.
                val response = api.profiles(ProfilesRequest(action = "delete", profileId = profileId))
                if (response.isSuccessful && response.body()?.success == true)
                    Result.Success(response.body()!!)
                else Result.Error(response.body()?.message ?: "Error al eliminar el perfil")
            } catch (e: Exception) {
                Result.Error("Sin conexión")
            }
        }

    /**
     * Delegates to Offline356.pin with this repository. With no try block, anything it throws
     * reaches the caller.
     */
    suspend fun verifyProfilePin(profileId: Int, pin: String): Result<Boolean> =
        withContext(Dispatchers.IO) { Offline356.pin(this@AppRepository, profileId, pin) }

    /**
     * Not wrapped in withContext, so it runs on the caller's dispatcher.
     */
    suspend fun logout() {
        // Runs before the clear calls, so it receives sessionManager while the session and active
        // profile are still stored.
        DeviceLogoutNotifier.notify(sessionManager)
        // The profile is cleared before the session. Then the shared token is dropped so later
        // requests no longer carry it.
        sessionManager.clearActiveProfile()
        sessionManager.clearSession()
        RetrofitClient.token = null
    }
}
