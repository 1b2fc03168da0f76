/*
 * Checks AuthRepository against a BackendStub whose base URL goes into the dallevan.backendUrl
 * system property before the repository is built. One test makes a QR sign-in session expire at
 * once. The other registers with a short access-token lifetime and expects ensureFreshSession to
 * swap the token. After signOut it expects ensureFreshSession to report no session and GuestGate
 * to report a guest.
 */
package com.dallevan.app.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthRepositoryTest {
    /**
     * Field initialisers run in order, so the property is set before AuthRepository is constructed
     * two lines down.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val auth = AuthRepository(context, DeviceIdentity(context))
    private val gate = GuestGate(auth)

    @After fun tearDown() = stub.stop()

    /**
     * Waits, for at most ten seconds, until isGuest emits the expected value.
     */
    private fun guest(expected: Boolean) = runBlocking { withTimeout(10_000) { gate.isGuest.first { it == expected } } }

    @Test
    fun qrSessionExpires() = runBlocking<Unit> {
        // A zero lifetime means the session has already expired by the first poll.
        stub.qrTtlMs = 0
        assertEquals(QrPollOutcome.Expired, auth.pollQrSession(auth.createQrSession().token))
    }

    @Test
    fun shortLivedAccessTokenIsRefreshedAndSignOutEndsSession() = runBlocking<Unit> {
        // The test expects a 30-second token to count as due, so ensureFreshSession fetches a new
        // access token right after register.
        stub.accessTokenTtlMs = 30_000
        val first = auth.register("new@home.test", "long-enough").getOrThrow()
        assertTrue(auth.ensureFreshSession())
        assertNotEquals(first.accessToken, auth.getCurrentSession()!!.accessToken)

        auth.signOut()
        assertFalse(auth.ensureFreshSession())
        guest(true)
    }
}
