package com.dorvera.tv.data.api

import com.dorvera.tv.data.model.AuthRequest
import com.dorvera.tv.data.model.AuthResponse
import com.dorvera.tv.data.model.CodeCheckRequest
import com.dorvera.tv.data.model.CodeGenerateRequest
import com.dorvera.tv.data.model.CodeResponse
import com.dorvera.tv.data.model.ConfigResponse
import com.dorvera.tv.data.model.ProfilesRequest
import com.dorvera.tv.data.model.ProfilesResponse
import com.dorvera.tv.data.model.SyncRequest
import com.dorvera.tv.data.model.SyncResponse
import com.dorvera.tv.data.model.ValidateResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The app backend under Constants.BASE_URL. Paths are relative to it; the session token goes in
 * the Authorization header that RetrofitClient adds, never in a body.
 */
interface ApiService {

    /** App branding, intro and update fields. Needs no session. */
    @GET("config.php")
    suspend fun getConfig(): Response<ConfigResponse>

    @POST("auth.php")
    suspend fun login(@Body request: AuthRequest): Response<AuthResponse>

    /** Activation codes: the body's action is "generate". */
    @POST("code.php")
    suspend fun handleCode(@Body request: CodeGenerateRequest): Response<CodeResponse>

    /** Activation codes: the body's action is "check". */
    @POST("code.php")
    suspend fun checkCode(@Body request: CodeCheckRequest): Response<CodeResponse>

    /** 401 or 410 means the stored session is no longer valid. */
    @POST("validate.php")
    suspend fun validateToken(): Response<ValidateResponse>

    /** History and favourites, by the body's action. */
    @POST("sync.php")
    suspend fun sync(@Body request: SyncRequest): Response<SyncResponse>

    /** Profile list, avatars, create, update, delete and PIN check, by the body's action. */
    @POST("profiles.php")
    suspend fun profiles(@Body request: ProfilesRequest): Response<ProfilesResponse>
}
