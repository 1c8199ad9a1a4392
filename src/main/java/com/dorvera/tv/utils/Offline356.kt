package com.dorvera.tv.utils

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.data.model.ProfilesRequest
import com.dorvera.tv.data.model.ProfilesResponse
import com.dorvera.tv.data.model.ValidateResponse
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.google.gson.Gson
import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import retrofit2.Response

/**
 * Keeps what the app needs when the backend can't be reached: the last profile list of each
 * account (prefs "offline356", per account scope), served when the list request fails for want
 * of a connection, and read by ParentalProfile358 (scope, cached) for the server's PIN resets.
 * Also names the panel's session check that SessionGuard polls.
 */
object Offline356 {
    private const val PREFS = "offline356"
    private const val SESSION_URL = "https://panel.example/api/session.php"
    /** warm refreshes the cached list at most this often while the main screens resume. */
    private const val WARM_INTERVAL_MS = 5 * 60_000L

    private val gson = Gson()
    @Volatile private var appContext: Context? = null
    @Volatile private var warmedScope = ""
    @Volatile private var warmedAt = 0L

    /** The profile screens hand over their context first, so the list they load is cached. */
    @JvmStatic
    fun track(activity: Activity) {
        appContext = activity.applicationContext
    }

    /**
     * A session the backend refused (EXPIRED) keeps no offline copy of its profiles. Other
     * results leave the copy as it is; SplashActivity goes on offline with it.
     */
    @JvmStatic
    fun validation(activity: Activity, result: Result<ValidateResponse>) {
        val context = activity.applicationContext
        appContext = context
        if (result is Result.Error && result.code == "EXPIRED") {
            try {
                val scope = scope(context)
                prefs(context).edit().remove("profiles:$scope").apply()
            } catch (_: Exception) {
            }
        }
    }

    @JvmStatic
    fun validationCode(response: Response<ValidateResponse>): Int = response.code()

    /** The profile list; with no connection, the last list stored for this account. */
    suspend fun profiles(repository: AppRepository): Result<ProfilesResponse> = load(appContext)

    private suspend fun load(context: Context?): Result<ProfilesResponse> {
        val response = try {
            RetrofitClient.instance.profiles(ProfilesRequest(action = "list"))
        } catch (e: Exception) {
            val cached = try { context?.let { cached(it, scope(it)) } } catch (_: Exception) { null }
            return if (cached != null) Result.Success(gson.fromJson(cached.toString(), ProfilesResponse::class.java))
            else Result.Error("Sin conexión")
        }
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) {
            return Result.Error(body?.message ?: "Error al cargar perfiles")
        }
        context?.let {
            try {
                val scope = scope(it)
                prefs(it).edit().putString("profiles:$scope", gson.toJson(body)).apply()
            } catch (_: Exception) {
            }
        }
        return Result.Success(body)
    }

    /** Checks a profile's PIN with the backend; Success(false) means a wrong PIN. */
    suspend fun pin(repository: AppRepository, profileId: Int, pin: String): Result<Boolean> =
        try {
            val response = RetrofitClient.instance.profiles(
                ProfilesRequest(action = "verify_pin", profileId = profileId, pin = pin)
            )
            val body = response.body()
            if (response.isSuccessful && body?.success == true) Result.Success(body.valid == true)
            else Result.Error(body?.message ?: "Error al verificar el PIN")
        } catch (e: Exception) {
            Result.Error("Sin conexión")
        }

    /**
     * Called on every resume of the main screens: refreshes this account's cached list in the
     * background, at most once per WARM_INTERVAL_MS, so a PIN reset on the server reaches
     * ParentalProfile358.
     */
    @JvmStatic
    fun warm(activity: Activity) {
        val context = activity.applicationContext
        appContext = context
        val scope = try {
            if (!SessionManager(context).isLoggedIn()) return
            scope(context)
        } catch (_: Exception) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            if (scope == warmedScope && warmedAt != 0L && now - warmedAt < WARM_INTERVAL_MS) return
            warmedScope = scope
            warmedAt = now
        }
        Thread({
            try {
                runBlocking { load(context) }
            } catch (_: Exception) {
            }
        }, "offline356-warm").apply {
            isDaemon = true
            start()
        }
    }

    /** The panel's session check: 410 means this device was logged out. */
    @JvmStatic
    fun sessionUrl(): String = SESSION_URL

    @JvmStatic
    fun sessionStatus(connection: HttpURLConnection): Int = connection.responseCode

    /** The account scope of the active session (the same key as its catalogue). */
    @JvmStatic
    fun scope(context: Context): String = PlaylistCatalogStore.scopeKey(context)

    /** The last profile list stored for the scope ({profiles:[{id, parental_reset_at, …}], …}); null if none. */
    @JvmStatic
    fun cached(context: Context, scope: String): JSONObject? {
        val json = prefs(context).getString("profiles:$scope", null) ?: return null
        return try {
            JSONObject(json)
        } catch (_: Exception) {
            null
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
