/*
 * Tests AppRepository against the stub backend. Login and code activation store the session,
 * validateToken maps server refusals to error codes, and profiles, history, favourites, logout and
 * recommendations go through the signed-in client. Each test resets the stub and builds a fresh
 * SessionManager and repository, so the stored session and RetrofitClient's static token start
 * empty.
 */
package com.dorvera.tv.data.repository

import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.api.RetrofitClient
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.model.AuthResponse
import com.dorvera.tv.data.model.RecommendationsResponse
import com.dorvera.tv.utils.DeviceManager
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The backend client as AppRepository drives it, against the stub backend (api-host.example). */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var session: SessionManager
    private lateinit var repo: AppRepository

    @Before
    fun setUp() {
        // The reset comes first, so the repository is built over a cleared session and token.
        StubBackend.reset()
        session = SessionManager(app)
        repo = AppRepository(session)
    }

    /** Logs in the way LoginActivity does. */
    private fun login(user: String = "demo", pass: String = "demo1234"): Result<AuthResponse> = runBlocking {
        repo.login(user, pass, "", DeviceManager.getDeviceId(app), DeviceManager.getDeviceName(), DeviceManager.getDeviceType(app))
    }

    /**
     * Any non-Success result, or a Success with null data, fails with the result printed; as?
     * keeps a wrong type from becoming a ClassCastException.
     */
    private fun <T> ok(r: Result<T>): T = (r as? Result.Success)?.data ?: throw AssertionError("expected Success, got $r")

    @Test
    fun loginStoresTheSessionAndWrongPasswordIsRefused() {
        // The hard cast makes any non-Error result fail the test at once.
        val wrong = login(pass = "mala") as Result.Error
        assertEquals("INVALID_CREDENTIALS", wrong.code)
        // A refused login must leave no session behind.
        assertFalse(session.isLoggedIn())

        val body = ok(login())
        // The token lands both in the stored session and in RetrofitClient's static, which the
        // client sends on later calls.
        assertEquals(body.token, session.getToken())
        assertEquals(body.token, RetrofitClient.token)
        assertEquals("demo", session.getUsername())
        assertEquals("http://iptv.example:8880", session.getServerUrl())
        assertEquals("demo1234", session.getStoredPassword())
        assertEquals("Servidor Principal", session.getServerDisplayName())
    }

    @Test
    fun activationCodeStaysPendingUntilActivatedThenStoresTheSession() {
        val device = DeviceManager.getDeviceId(app)
        // code is nullable in the response; the !! fails the test if the backend sends none.
        val code = ok(runBlocking { repo.generateCode(device, DeviceManager.getDeviceName(), "tv") }).code!!

        // Until the panel activates the code, checking it reports pending and stores nothing.
        assertEquals("pending", ok(runBlocking { repo.checkCode(code, device) }).status)
        assertFalse(session.isLoggedIn())

        // The admin route plays the panel, binding the code to the account and its password.
        assertEquals(200, StubBackend.admin("activate", """{"code":"$code","username":"demo","password":"demo1234"}"""))
        val activated = ok(runBlocking { repo.checkCode(code, device) })
        assertEquals("activated", activated.status)
        assertEquals(activated.token, session.getToken())
        assertEquals(activated.token, RetrofitClient.token)
        assertEquals("demo", session.getUsername())
        // The IPTV password of an activated device is the one the server sends back.
        assertEquals("demo1234", session.getStoredPassword())
    }

    @Test
    fun validateTokenAcceptsAValidSessionAndReportsExpiredFor401And410() {
        // Right after reset no token is stored, so validateToken returns the NO_TOKEN error.
        assertEquals("NO_TOKEN", (runBlocking { repo.validateToken() } as Result.Error).code)

        // Saves a session directly, without logging in, so each seeded token can be tried in turn.
        val store = { token: String ->
            runBlocking { session.saveSession(token, "demo", "http://iptv.example:8880", "1", null, "Active") }
        }
        store("seed-demo-token")
        assertTrue(ok(runBlocking { repo.validateToken() }).success)
        // A valid check also stores the app name the server reports.
        assertEquals("Dorvera TV Prueba", session.getAppName())

        store("seed-expired-token")   // the server answers 401
        assertEquals("EXPIRED", (runBlocking { repo.validateToken() } as Result.Error).code)
        store("seed-revoked-token")   // the server answers 410
        assertEquals("EXPIRED", (runBlocking { repo.validateToken() } as Result.Error).code)
    }

    @Test
    fun profilesListAndPinCheck() {
        ok(login())
        val list = ok(runBlocking { repo.getProfiles() })
        assertEquals(listOf("Papá", "Mamá", "Niños"), list.profiles!!.map { it.name })
        assertTrue(list.profiles!![0].requiresPin)
        assertTrue(list.profiles!![2].kids)
        // The list reply also carries the account's device limit.
        assertEquals(5, list.deviceLimit)

        // A wrong PIN is still a Success, with false as its data, not an Error.
        assertEquals(true, ok(runBlocking { repo.verifyProfilePin(1, "1234") }))
        assertEquals(false, ok(runBlocking { repo.verifyProfilePin(1, "9999") }))
    }

    @Test
    fun historyIsAddedAndReadForTheActiveProfile() {
        ok(login())
        // Setting the profile at once, without suspending, makes the following calls run as
        // profile 2.
        session.setActiveProfileImmediate(2, "Mamá", null)
        // 600 and 5400 are the seconds watched and the total length; they come back unchanged
        // below.
        ok(runBlocking { repo.addToHistory("2003", "movie", "Vacaciones en Familia (2020)", "logo", 600, 5400) })

        val items = ok(runBlocking { repo.getHistory() }).items!!
        // The newest first, then Mamá's own seed entry; nothing of the other profiles.
        assertEquals(listOf("2003", "2004"), items.map { it.contentId })
        assertEquals(600, items[0].progressSeconds)
        assertEquals(5400, items[0].durationSeconds)
    }

    @Test
    fun favouriteIsToggledOnAndOff() {
        ok(login())
        session.setActiveProfileImmediate(2, "Mamá", null)
        // Renders each favourite as type:id, so the whole list compares in one assertion.
        val favourites = { ok(runBlocking { repo.getFavorites() }).favorites.orEmpty().map { it.contentType + ":" + it.contentId } }

        ok(runBlocking { repo.toggleFavorite("3002", "series", "Vecinos al Límite", null) })
        assertEquals(listOf("series:3002"), favourites())
        // The same call a second time removes the entry: toggleFavorite flips the state rather
        // than only adding.
        ok(runBlocking { repo.toggleFavorite("3002", "series", "Vecinos al Límite", null) })
        assertEquals(emptyList<String>(), favourites())
    }

    @Test
    fun logoutClearsTheSessionAndTheServerDropsTheDevice() {
        val token = ok(login()).token!!
        session.setActiveProfileImmediate(1, "Papá", null)

        runBlocking { repo.logout() }
        assertFalse(session.isLoggedIn())
        assertFalse(session.hasActiveProfile())
        assertTrue(RetrofitClient.token.isNullOrEmpty())   // the client sends no token any more

        // DeviceLogoutNotifier reached the backend: the old token now answers 410 (this device logged out).
        RetrofitClient.token = token
        // Putting the old token back by hand lets this raw call show how the server now treats it;
        // code() is the Retrofit response's HTTP status, not mapped to a Result.
        assertEquals(410, runBlocking { RetrofitClient.instance.validateToken() }.code())
    }

    @Test
    fun recommendationsReturnTheHomeRowOfTheSyncedCatalogue() {
        ok(login())
        // Recommendations are built from the synced catalogue, so the sync must run first.
        runBlocking { CacheRepository(app, XtreamService(session)).syncAll { _, _, _ -> } }

        // The first call starts the package download; the section arrives with it.
        var result: Result<RecommendationsResponse>? = null
        // The predicate itself calls the repository each round, so it retries until the download
        // has landed; result keeps the last answer.
        StubBackend.settle(5000) {
            result = runBlocking { repo.getRecommendations("home_row") }
            (result as? Result.Success)?.data?.recommendations?.isNotEmpty() == true
        }
        val recs = ok(result!!).recommendations
        // Highest rated first (Horizonte 8.2, La Casa del Río 8.1); the adult titles never appear.
        assertEquals(listOf("2006", "3001"), recs.take(2).map { it.contentId })
        assertTrue(recs.none { it.contentId == "2008" || it.contentId == "3004" })
        assertTrue(recs.all { !it.contentLogo.isNullOrEmpty() })
    }
}
