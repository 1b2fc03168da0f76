package com.dallevan.app.data.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileRepositoryTest {
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun tearDown() = stub.stop()

    @Test
    fun kidsProfileIsCreatedAndChosenOnlyWithItsPin() = runBlocking<Unit> {
        val auth = AuthRepository(context, DeviceIdentity(context))
        stub.registerAccount("family@home.test", "family-pass")
        stub.setPaid("family@home.test")
        auth.login("family@home.test", "family-pass").getOrThrow()
        val profiles = ProfileRepository(context, auth)
        withTimeout(5_000) { profiles.state.first { it.ready && it.supported } }

        val kid = profiles.create("Kid", "leaf", kids = true, pin = "1234")
        assertEquals(listOf("main", kid.id), profiles.state.value.profiles.map { it.id })
        val wrong = runCatching { profiles.choose(kid.id, "0000") }.exceptionOrNull() as ProfileException
        assertEquals(ProfileException.Code.WRONG_PIN, wrong.code)
        assertEquals("main", profiles.state.value.activeId)

        profiles.choose(kid.id, "1234")
        assertTrue(profiles.state.value.chosen)
        assertEquals(kid.id, profiles.state.value.active?.id)
        assertTrue(ActiveProfile.kids.value)
    }
}
