/*
 * Checks Offline356 against real AppRepository calls to StubBackend. A profile list loaded while
 * the activity is tracked is kept as an offline copy, a validation error without a code leaves
 * that copy in place, and an EXPIRED validation removes it. The order matters: track must come
 * before getProfiles for the copy to be written, and the token from login is needed to log the
 * device out.
 */
package com.dorvera.tv.utils

import android.app.Activity
import com.dorvera.tv.StubBackend
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline copy of the profile list that start-up keeps or drops by the validation result. */
@RunWith(RobolectricTestRunner::class)
class Offline356Test {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var session: SessionManager

    @Before
    fun setUp() {
        StubBackend.reset()
        session = SessionManager(app)
    }

    @Test
    fun unreachableBackendKeepsTheOfflineProfilesAndAnExpiredSessionDropsThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val repo = AppRepository(session)
        val login = runBlocking {
            repo.login("demo", "demo1234", "", DeviceManager.getDeviceId(app), DeviceManager.getDeviceName(), "phone")
        }
        // A failed login makes this cast throw, so the test stops here instead of at a later
        // assertion.
        val token = (login as Result.Success).data.token!!
        Offline356.track(activity)   // as ProfilesActivity does before it loads the list
        assertTrue(runBlocking { repo.getProfiles() } is Result.Success)
        // The same scope is used for every read below, so all three checks look at one cached
        // copy.
        val scope = Offline356.scope(app)
        assertEquals(3, Offline356.cached(app, scope)!!.getJSONArray("profiles").length())

        // What validateToken gives when the backend can't be reached (its IOException branch): no code.
        Offline356.validation(activity, Result.Error("Sin conexión al servidor"))
        assertEquals(3, Offline356.cached(app, scope)!!.getJSONArray("profiles").length())
        // The session stays logged in, and the offline copy is kept as well.
        assertTrue(session.isLoggedIn())

        // The device is logged out on the panel: validate answers 410 → EXPIRED, and the offline copy goes.
        assertEquals(200, StubBackend.admin("logout_device", """{"token":"$token"}"""))
        val expired = runBlocking { repo.validateToken() }
        assertEquals("EXPIRED", (expired as Result.Error).code)
        Offline356.validation(activity, expired)
        assertNull(Offline356.cached(app, scope))
    }
}
