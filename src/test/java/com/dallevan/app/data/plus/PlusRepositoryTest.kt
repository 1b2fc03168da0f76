package com.dallevan.app.data.plus

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.profile.ProfileException
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.app.data.profile.needsProfilePicker
import com.dallevan.app.data.profile.visibleProfiles
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlusRepositoryTest {
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun tearDown() = stub.stop()

    @Test
    fun plusIsUnpaidUntilTheTestMarksItAndProfilesFollow() = runBlocking<Unit> {
        val auth = AuthRepository(context, DeviceIdentity(context))
        stub.registerAccount("plus@home.test", "plus-pass")
        auth.login("plus@home.test", "plus-pass").getOrThrow()
        val plus = PlusRepository(context, auth)
        val profiles = ProfileRepository(context, auth)
        withTimeout(5_000) { plus.status.first { it.paywall } }
        withTimeout(5_000) { profiles.state.first { it.ready && it.supported } }
        fun picker() = profiles.state.value.let {
            needsProfilePicker(it.supported, visibleProfiles(it.profiles, plus.status.value.active).size, it.chosen)
        }

        assertFalse(plus.status.value.active)
        assertEquals(2999L, plus.status.value.prices?.yearly?.amount)
        val refused = runCatching { profiles.create("Guest room", "ocean", kids = false, pin = null) }
        assertEquals(ProfileException.Code.PLUS_REQUIRED, (refused.exceptionOrNull() as ProfileException).code)
        assertTrue(plus.checkout("yearly").getOrThrow().url.startsWith(stub.baseUrl))
        plus.refresh()
        assertFalse(plus.status.value.active)

        stub.setPaid("plus@home.test")
        plus.refresh()
        assertTrue(plus.status.value.active)
        profiles.create("Guest room", "ocean", kids = false, pin = null)
        assertTrue(picker())

        stub.setPaid("plus@home.test", paid = false)
        plus.refresh()
        assertEquals(1, visibleProfiles(profiles.state.value.profiles, plus.status.value.active).size)
        assertFalse(picker())
    }
}
