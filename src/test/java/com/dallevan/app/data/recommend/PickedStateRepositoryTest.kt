/*
 * Logs in, builds ProfileRepository and PickedStateRepository, dismisses "heat", and checks that
 * the backend holds it under a key made of the user id and the active profile id. It then writes
 * two dismissals straight to the backend, 4 and 6 days old. It expects a new PickedStateRepository
 * to load heat and the 4-day one, but not the 6-day one. The backend URL property is set before
 * AuthRepository is created.
 */
package com.dallevan.app.data.recommend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.network.PickedDismissalDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PickedStateRepositoryTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun aDismissalReachesTheBackendAndOneOlderThanFiveDaysComesBack() = runBlocking {
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ann@example.com", "secret-pass")
        val context: Context = ApplicationProvider.getApplicationContext()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ann@example.com", "secret-pass").getOrThrow()
        val profiles = ProfileRepository(context, auth)
        val picked = PickedStateRepository(context, auth, profiles)

        // The key (user|profile) is set once the session and profile are read.
        withTimeout(10_000) { while ("heat" !in picked.dismissed.value) { picked.dismiss("heat"); delay(50) } }
        // The same user and profile key the repository is expected to use when writing its
        // dismissals.
        val key = "${auth.getCurrentSession()!!.user!!.id}|${profiles.state.value.activeId}"
        val client = PlaybackProgressApiClient("https://api.streaming.example")
        val token = auth.getCurrentSession()!!.accessToken
        // Exactly one dismissal, heat, must be stored under this key.
        assertEquals(listOf("heat"), client.getDismissals(token, key).map { it.itemId })

        // Dismissals made on another device: one still cooling down, one past its 5 days.
        val day = 86_400_000L
        // Four days is inside the 5-day window, so this dismissal must still count.
        client.putDismissal(token, PickedDismissalDto(key, "recent", System.currentTimeMillis() - 4 * day))
        // Six days is past the window, so this dismissal must not come back.
        client.putDismissal(token, PickedDismissalDto(key, "old", System.currentTimeMillis() - 6 * day))
        // A new instance has to load the dismissals from the backend rather than from the first
        // instance's memory.
        val restarted = PickedStateRepository(context, auth, profiles)
        // first waits for at least two ids, and assertEquals then needs the exact set, so loading
        // "old" as well would fail the test.
        assertEquals(setOf("heat", "recent"), withTimeout(10_000) { restarted.dismissed.first { it.size >= 2 } })
    }
}
