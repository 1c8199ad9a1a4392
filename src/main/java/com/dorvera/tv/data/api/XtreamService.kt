/*
 * Talks to an Xtream-style player_api.php server: it downloads category, live, movie and series
 * lists, fetches user and series info, and builds playback URLs. The server and credentials are
 * read once from the session when the service is created, and every URL is built from that copy.
 * Large lists go through streamArray, which parses the JSON array item by item with a JsonReader
 * and a per-type reader that returns null to drop an item. The fetch* methods wrap that in
 * fetchWithRetry and return Success or Failure, while the get* methods turn any failure into an
 * empty list or null.
 */
package com.dorvera.tv.data.api

import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.dorvera.tv.data.model.XtreamCategory
import com.dorvera.tv.data.model.XtreamMovie
import com.dorvera.tv.data.model.XtreamSeries
import com.dorvera.tv.data.model.XtreamStream
import com.dorvera.tv.utils.IptvRequest354
import com.dorvera.tv.utils.SeriesDetailParser
import com.dorvera.tv.utils.SessionManager
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class XtreamService(private val sessionManager: SessionManager) {

    companion object {
        private const val TAG = "XtreamService"
        private const val MAX_ATTEMPTS = 3 // 1 intento + 2 reintentos
        private val BACKOFF_MS = longArrayOf(1500L, 4_000L)
    }

    // Servidor, usuario y contraseña se toman una sola vez al crear el servicio.
    private val snapshotServer: String?
    private val snapshotUsername: String?
    private val snapshotPassword: String?

    init {
        // The session is read only here, so a login or server change made later is not seen by
        // this instance; a new service has to be created to use new credentials.
        val ss = IptvRequest354.snapshot(sessionManager)
        snapshotServer = ss[0]
        snapshotUsername = ss[1]
        snapshotPassword = ss[2]
    }

    /**
     * The long read timeout leaves room for large full-catalogue responses, which streamArray
     * consumes while they are still arriving.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true) // reintenta fallos de socket del propio cliente
        .build()

    /**
     * A missing stored user name becomes an empty string. The public methods check the processed
     * value from baseParams before making any request.
     */
    private val username: String
        get() = snapshotUsername ?: ""

    private val password: String
        get() = snapshotPassword ?: ""

    /**
     * The order is base URL, processed user name, processed password, and callers destructure it
     * in that order.
     */
    private fun baseParams(): Triple<String, String, String> =
        Triple(baseUrl, IptvRequest354.query(username), IptvRequest354.query(password))

    /**
     * Runs on the IO dispatcher. It returns the whole body only for a 2xx answer and null for any
     * other status. A network or other exception is logged and also becomes null, so callers
     * cannot tell these cases apart.
     */
    private suspend fun get(url: String): String? = withContext(Dispatchers.IO) {
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) response.body?.string() else null
        } catch (e: Exception) {
            Log.e(TAG, "HTTP error: ${IptvRequest354.reason(e)}")
            null
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // LECTOR STREAMING — el array JSON se lee elemento a elemento con un
    // JsonReader, sin cargar la respuesta entera en memoria.
    // ══════════════════════════════════════════════════════════════════════

    private fun readInt(r: JsonReader, default: Int = 0): Int = when (r.peek()) {
        // A number that does not fit an Int, such as 2.5 or 3000000000, is skipped and the default
        // is returned instead of throwing.
        JsonToken.NUMBER -> try { r.nextInt() } catch (e: Exception) { r.skipValue(); default }
        // Text such as " 42 " is trimmed and gives 42. Text such as "abc" gives the default.
        JsonToken.STRING -> r.nextString().trim().toIntOrNull() ?: default
        JsonToken.NULL -> { r.nextNull(); default }
        // true is read as 1 and false as 0.
        JsonToken.BOOLEAN -> if (r.nextBoolean()) 1 else 0
        else -> { r.skipValue(); default }
    }

    private fun readString(r: JsonReader, default: String = ""): String = when (r.peek()) {
        // A numeric value is returned as its text, so 12 becomes "12". This lets ids arrive either
        // quoted or unquoted.
        JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
        JsonToken.NULL -> { r.nextNull(); default }
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        else -> { r.skipValue(); default }
    }

    /**
     * Both an empty string and a JSON null become null.
     */
    private fun readStringOrNull(r: JsonReader): String? =
        readString(r).takeIf { it.isNotEmpty() }

    // Un item que no se puede leer se descarta y se salta, sin abortar la lista.
    private fun <T : Any> streamArray(url: String, readItem: (JsonReader) -> T?): List<T> {
        // This call is blocking and may throw. It must run on a background thread, which
        // fetchWithRetry and the category methods do by switching to Dispatchers.IO.
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        return response.use { resp ->
            if (!resp.isSuccessful) {
                // 401/403/404: reintentar no sirve.
                if (resp.code in intArrayOf(401, 403, 404)) throw NonRetryableHttpException(resp.code)
                // Any other non-2xx code is thrown as a plain IOException, which fetchWithRetry
                // treats as retryable.
                throw IOException("HTTP ${resp.code}")
            }
            // A missing body is also treated as a retryable IO failure.
            val stream = resp.body?.charStream() ?: throw IOException("Respuesta sin cuerpo")
            JsonReader(stream).use { r ->
                r.isLenient = true
                // A top-level value that is not an array, for example an error object, ends the
                // parse here before anything is read. This failure is retryable as well.
                if (r.peek() != JsonToken.BEGIN_ARRAY) {
                    throw IOException("El servidor no devolvió una lista (¿credenciales o línea vencida?)")
                }
                // 1024 is only the starting capacity. The list grows as needed.
                val out = ArrayList<T>(1024)
                r.beginArray()
                while (r.hasNext()) {
                    try {
                        // A reader that returns null, such as an item without a valid id, adds
                        // nothing to the list.
                        readItem(r)?.let(out::add)
                    } catch (e: Exception) {
                        Log.w(TAG, "Item descartado: ${IptvRequest354.reason(e)}")
                        // The catch tries to skip the value and go on with the next item. If
                        // skipping also fails, the original exception is rethrown and the whole
                        // list fails.
                        try { r.skipValue() } catch (_: Exception) { throw e }
                    }
                }
                r.endArray()
                out
            }
        }
    }

    /**
     * This makes one attempt with no retry. Every failure, including 401, 403 and 404, is logged
     * and becomes an empty list.
     */
    private fun <T : Any> streamArraySafe(url: String, readItem: (JsonReader) -> T?): List<T> =
        try {
            streamArray(url, readItem)
        } catch (e: Exception) {
            Log.e(TAG, "streamArray: ${IptvRequest354.reason(e)}")
            emptyList()
        }

    // ══════════════════════════════════════════════════════════════════════
    // PARSERS DE ITEM — un campo a la vez; devuelven null si falta el id.
    // ══════════════════════════════════════════════════════════════════════

    private fun readStreamItem(r: JsonReader): XtreamStream? {
        var streamId = 0
        var num = 0
        var name = ""
        var icon: String? = null
        var epgId: String? = null
        var catId: String? = null
        var tvArchive = 0
        r.beginObject()
        // Any field not named here is skipped, so unknown keys and nested objects do not break the
        // reader.
        while (r.hasNext()) when (r.nextName()) {
            "stream_id" -> streamId = readInt(r)
            "num" -> num = readInt(r)
            "name" -> name = readString(r)
            "category_ids" -> readFirstOfArray(r)?.let { catId = it }
            "category_id" -> {
                val c = readStringOrNull(r)
                // category_id only fills in catId when category_ids has not already set it.
                if (catId == null) catId = c
            }
            "epg_channel_id" -> epgId = readStringOrNull(r)
            "stream_icon" -> icon = readStringOrNull(r)
            "tv_archive" -> tvArchive = readInt(r)
            else -> r.skipValue()
        }
        r.endObject()
        // An item with a missing, zero or negative stream_id is returned as null, so streamArray
        // leaves it out of the list.
        return if (streamId > 0) XtreamStream(num, name, streamId, icon, epgId, catId, tvArchive) else null
    }

    private fun readMovieItem(r: JsonReader): XtreamMovie? {
        var streamId = 0
        var num = 0
        var name = ""
        var icon: String? = null
        var rating: String? = null
        var catId: String? = null
        var ext: String? = null
        var tmdb: String? = null
        var plot: String? = null
        var genre: String? = null
        var release: String? = null
        r.beginObject()
        // Same id and category rules as readStreamItem, with extra movie fields read as optional
        // text.
        while (r.hasNext()) when (r.nextName()) {
            "stream_id" -> streamId = readInt(r)
            "num" -> num = readInt(r)
            "name" -> name = readString(r)
            "stream_icon" -> icon = readStringOrNull(r)
            "rating" -> rating = readStringOrNull(r)
            "category_ids" -> readFirstOfArray(r)?.let { catId = it }
            "category_id" -> {
                val c = readStringOrNull(r)
                if (catId == null) catId = c
            }
            "container_extension" -> ext = readStringOrNull(r)
            "tmdb_id" -> tmdb = readStringOrNull(r)
            "plot" -> plot = readStringOrNull(r)
            "genre" -> genre = readStringOrNull(r)
            "release_date" -> release = readStringOrNull(r)
            else -> r.skipValue()
        }
        r.endObject()
        // The movie needs a positive stream_id or it is dropped.
        return if (streamId > 0)
            XtreamMovie(num, name, streamId, icon, rating, catId, ext, tmdb, plot,
                genre = genre, releaseDate = release)
        else null
    }

    private fun readSeriesItem(r: JsonReader): XtreamSeries? {
        var seriesId = 0
        var name = ""
        var cover: String? = null
        var plot: String? = null
        var genre: String? = null
        var rating: String? = null
        var catId: String? = null
        var tmdb: String? = null
        var release: String? = null
        var lastMod: String? = null
        r.beginObject()
        // Series are keyed by series_id instead of stream_id, and num is not read.
        while (r.hasNext()) when (r.nextName()) {
            "series_id" -> seriesId = readInt(r)
            "name" -> name = readString(r)
            "cover" -> cover = readStringOrNull(r)
            "plot" -> plot = readStringOrNull(r)
            "genre" -> genre = readStringOrNull(r)
            "rating" -> rating = readStringOrNull(r)
            "category_ids" -> readFirstOfArray(r)?.let { catId = it }
            "category_id" -> {
                val c = readStringOrNull(r)
                if (catId == null) catId = c
            }
            "tmdb_id" -> tmdb = readStringOrNull(r)
            "release_date" -> release = readStringOrNull(r)
            "last_modified" -> lastMod = readStringOrNull(r)
            else -> r.skipValue()
        }
        r.endObject()
        // The series needs a positive series_id or it is dropped.
        return if (seriesId > 0)
            XtreamSeries(seriesId, name, cover, plot, genre = genre, releaseDate = release,
                lastModified = lastMod, rating = rating, categoryId = catId, tmdbId = tmdb)
        else null
    }

    private fun readCategoryItem(r: JsonReader): XtreamCategory? {
        var id = ""
        var name = ""
        var parentId = 0
        r.beginObject()
        while (r.hasNext()) when (r.nextName()) {
            "category_id" -> id = readString(r)
            "category_name" -> name = readString(r)
            "parent_id" -> parentId = readInt(r)
            else -> r.skipValue()
        }
        r.endObject()
        // A category with an empty or missing id is dropped.
        return if (id.isNotEmpty()) XtreamCategory(id, name, parentId) else null
    }

    /** "category_ids": [12, 45] → primer id no vacío. Acepta también un valor
     *  suelto en vez de array. */
    private fun readFirstOfArray(r: JsonReader): String? {
        // A JSON null gives null. A single value that is not an array is read as one id through
        // readStringOrNull.
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return null }
        if (r.peek() != JsonToken.BEGIN_ARRAY) {
            return readStringOrNull(r)
        }
        var found: String? = null
        r.beginArray()
        while (r.hasNext()) {
            // Nested arrays and objects inside the array are skipped and do not count.
            val v = when (r.peek()) {
                JsonToken.NUMBER, JsonToken.STRING -> r.nextString()
                JsonToken.NULL -> { r.nextNull(); null }
                else -> { r.skipValue(); null }
            }
            // Only the first non-empty value is kept, but the loop still reads to the end so the
            // reader ends up positioned after the array. For example, [null, "", 12, 45] gives
            // "12".
            if (found == null && !v.isNullOrEmpty()) found = v
        }
        r.endArray()
        return found
    }

    // ══════════════════════════════════════════════════════════════════════
    // RESULTADO EXPLÍCITO CON REINTENTOS
    // Success | Failure; hasta MAX_ATTEMPTS intentos con espera BACKOFF_MS
    // entre uno y otro.
    // ══════════════════════════════════════════════════════════════════════

    private suspend fun <T> fetchWithRetry(tag: String, block: () -> T): FetchResult<T> =
        withContext(Dispatchers.IO) {
            // Only base and user are checked. If either is empty, the result is a Failure and no
            // request is sent.
            val (base, user) = baseParams()
            if (base.isEmpty() || user.isEmpty()) return@withContext FetchResult.Failure("Sesión incompleta")

            var lastError = "desconocido"
            // With MAX_ATTEMPTS 3 and BACKOFF_MS [1500, 4000]: a failed first attempt waits 1.5 s,
            // a failed second attempt waits 4 s, and a failed third attempt returns Failure at
            // once. That is at most 5.5 s of waiting.
            repeat(MAX_ATTEMPTS) { attempt ->
                try {
                    val result = block()
                    if (attempt > 0) Log.i(TAG, "$tag OK en el intento ${attempt + 1}")
                    return@withContext FetchResult.Success(result)
                } catch (e: CancellationException) {
                    // This catch must stay before the generic Exception catch. Otherwise a
                    // cancellation, for example one thrown during delay, would be counted as a
                    // failed attempt and retried.
                    throw e // respetar la cancelación
                } catch (e: NonRetryableHttpException) {
                    Log.e(TAG, "$tag: HTTP ${e.code} — no se reintenta")
                    // 401, 403 and 404 end the loop on the first try.
                    return@withContext FetchResult.Failure("HTTP ${e.code}")
                } catch (e: OutOfMemoryError) {
                    Log.e(TAG, "$tag: sin memoria")
                    return@withContext FetchResult.Failure("memoria insuficiente")
                } catch (e: Exception) {
                    // If reason gives null, the exception class name is used, for example
                    // "SocketTimeoutException".
                    lastError = IptvRequest354.reason(e) ?: e.javaClass.simpleName
                    Log.w(TAG, "$tag intento ${attempt + 1}/$MAX_ATTEMPTS falló: $lastError")
                    if (attempt < MAX_ATTEMPTS - 1) delay(BACKOFF_MS[attempt])
                }
            }
            // lastError holds the message from the third failed attempt only.
            Log.e(TAG, "$tag agotó $MAX_ATTEMPTS intentos: $lastError")
            FetchResult.Failure(lastError)
        }

    suspend fun fetchLiveCategories(): FetchResult<List<XtreamCategory>> {
        // The URL parts are computed before the retry loop, so every attempt sends exactly the
        // same request. The same holds for the other fetch methods.
        val (base, user, pass) = baseParams()
        return fetchWithRetry("liveCategories") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_live_categories", ::readCategoryItem)
        }
    }

    suspend fun fetchAllLiveStreams(): FetchResult<List<XtreamStream>> {
        val (base, user, pass) = baseParams()
        return fetchWithRetry("liveStreams") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_live_streams", ::readStreamItem)
        }
    }

    suspend fun fetchMovieCategories(): FetchResult<List<XtreamCategory>> {
        val (base, user, pass) = baseParams()
        return fetchWithRetry("movieCategories") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_vod_categories", ::readCategoryItem)
        }
    }

    suspend fun fetchAllMovies(): FetchResult<List<XtreamMovie>> {
        val (base, user, pass) = baseParams()
        return fetchWithRetry("movies") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_vod_streams", ::readMovieItem)
        }
    }

    suspend fun fetchSeriesCategories(): FetchResult<List<XtreamCategory>> {
        val (base, user, pass) = baseParams()
        return fetchWithRetry("seriesCategories") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_series_categories", ::readCategoryItem)
        }
    }

    suspend fun fetchAllSeries(): FetchResult<List<XtreamSeries>> {
        val (base, user, pass) = baseParams()
        return fetchWithRetry("series") {
            streamArray("$base/player_api.php?username=$user&password=$pass&action=get_series", ::readSeriesItem)
        }
    }

    // ── Wrappers: lista vacía si la descarga falla ──

    suspend fun getLiveCategories(): List<XtreamCategory> =
        when (val r = fetchLiveCategories()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    /**
     * Like the other wrappers, this drops the Failure message. An empty server list and a failed
     * download both give an empty list.
     */
    suspend fun getAllLiveStreams(): List<XtreamStream> =
        when (val r = fetchAllLiveStreams()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    suspend fun getLiveStreamsByCategory(categoryId: String): List<XtreamStream> =
        withContext(Dispatchers.IO) {
            val (base, user, pass) = baseParams()
            if (base.isEmpty() || user.isEmpty()) return@withContext emptyList()
            // Filtered lists go through streamArraySafe, so they get a single attempt and no
            // retry. categoryId is added to the URL as given.
            streamArraySafe("$base/player_api.php?username=$user&password=$pass&action=get_live_streams&category_id=$categoryId", ::readStreamItem)
        }

    suspend fun getMovieCategories(): List<XtreamCategory> =
        when (val r = fetchMovieCategories()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    suspend fun getAllMovies(): List<XtreamMovie> =
        when (val r = fetchAllMovies()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    suspend fun getMoviesByCategory(categoryId: String): List<XtreamMovie> =
        withContext(Dispatchers.IO) {
            val (base, user, pass) = baseParams()
            if (base.isEmpty() || user.isEmpty()) return@withContext emptyList()
            // Same rules as getLiveStreamsByCategory, using the VOD action and the movie reader.
            streamArraySafe("$base/player_api.php?username=$user&password=$pass&action=get_vod_streams&category_id=$categoryId", ::readMovieItem)
        }

    suspend fun getSeriesCategories(): List<XtreamCategory> =
        when (val r = fetchSeriesCategories()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    suspend fun getAllSeries(): List<XtreamSeries> =
        when (val r = fetchAllSeries()) {
            is FetchResult.Success -> r.data
            is FetchResult.Failure -> emptyList()
        }

    suspend fun getSeriesByCategory(categoryId: String): List<XtreamSeries> =
        withContext(Dispatchers.IO) {
            val (base, user, pass) = baseParams()
            if (base.isEmpty() || user.isEmpty()) return@withContext emptyList()
            // Same rules, using the series action and the series reader.
            streamArraySafe("$base/player_api.php?username=$user&password=$pass&action=get_series&category_id=$categoryId", ::readSeriesItem)
        }

    // Respuestas pequeñas: se leen enteras con get() y se parsean con JSONObject.
    suspend fun getUserInfo(): JSONObject? = withContext(Dispatchers.IO) {
        val (base, user, pass) = baseParams()
        if (base.isEmpty() || user.isEmpty()) return@withContext null
        // Calling player_api.php without an action returns an object. Only its nested "user_info"
        // is kept, and the result is null if that key is missing.
        val json = get("$base/player_api.php?username=$user&password=$pass") ?: return@withContext null
        try {
            JSONObject(json).optJSONObject("user_info")
        } catch (e: Exception) { null }
    }

    /** The raw get_series_info answer, or null when it cannot be had or is not a JSON object. */
    suspend fun getSeriesInfo(seriesId: Int): JSONObject? = withContext(Dispatchers.IO) {
        val (base, user, pass) = baseParams()
        if (base.isEmpty() || user.isEmpty()) return@withContext null
        // The whole answer is read into memory, since one series' info is small compared with the
        // full lists.
        val json = get("$base/player_api.php?username=$user&password=$pass&action=get_series_info&series_id=$seriesId")
            ?: return@withContext null
        try { JSONObject(json) } catch (e: Exception) {
            Log.e(TAG, "Series info error: ${e.message}")
            null
        }
    }

    suspend fun getSeriesDetail(seriesId: Int): SeriesDetail? = withContext(Dispatchers.IO) {
        // The nested withContext is already on IO, so it does not switch threads again. A null
        // answer or a parser exception both give null.
        val info = getSeriesInfo(seriesId) ?: return@withContext null
        try {
            SeriesDetailParser.parseSeriesDetail(info)
        } catch (e: Exception) {
            Log.e(TAG, "Series detail error: ${e.message}")
            null
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // URLs DE STREAM
    // ══════════════════════════════════════════════════════════════════════

    fun getLiveStreamUrl(streamId: Int): String {
        val (base, user, pass) = baseParams()
        // Live streams always use the .ts extension. User and password are put into the path
        // through Uri.encode.
        return "$base/live/${Uri.encode(user)}/${Uri.encode(pass)}/$streamId.ts"
    }

    fun getMovieStreamUrl(streamId: Int, extension: String = "mp4"): String {
        // The extension is normalised first. For example, getMovieStreamUrl(42, ".MKV") ends in
        // "/42.mkv".
        val ext = normalizeStreamExtension(extension)
        val (base, user, pass) = baseParams()
        return "$base/movie/${Uri.encode(user)}/${Uri.encode(pass)}/$streamId.$ext"
    }

    fun getSeriesStreamUrl(episodeId: Int, extension: String = "mp4"): String {
        val ext = normalizeStreamExtension(extension)
        val (base, user, pass) = baseParams()
        return "$base/series/${Uri.encode(user)}/${Uri.encode(pass)}/$episodeId.$ext"
    }

    /** The same URL for an episode id kept as text. */
    fun getEpisodeStreamUrl(episodeId: String, extension: String = "mp4"): String =
        getSeriesStreamUrl(episodeId.toInt(), extension)

    private val baseUrl: String
        get() = IptvRequest354.base(snapshotServer)

    private fun normalizeStreamExtension(raw: String?): String {
        // For example, " .MKV?token=x" is trimmed and lowercased, loses the leading dot to give
        // "mkv?token=x", and loses the query to give "mkv". Values of 2 to 5 letters or digits,
        // such as "m3u8", are kept. "x", "mpegts", the literal text "null" and a null argument all
        // fall back to "mp4".
        val ext = raw
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.removePrefix(".")
            ?.replace(Regex("[?#].*$"), "")
            ?.takeIf { Regex("[a-z0-9]{2,5}").matches(it) && it != "null" }
        return ext ?: "mp4"
    }
}
