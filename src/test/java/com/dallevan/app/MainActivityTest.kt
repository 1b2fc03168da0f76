package com.dallevan.app

import android.app.Activity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.profile.ActiveProfile
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container

    @After fun tearDown() {
        runBlocking { container.authRepository.signOut() }
        stub.stop()
    }

    private fun signIn(email: String) = runBlocking {
        stub.registerAccount(email, "secret-pass")
        container.authRepository.login(email, "secret-pass").getOrThrow()
        withTimeout(5_000) { container.guestGate.isGuest.first { !it } }
    }

    private fun signOut() = runBlocking {
        container.authRepository.signOut()
        withTimeout(5_000) { container.guestGate.isGuest.first { it } }
    }

    /** Home with no add-on installed: its empty state. */
    private fun awaitHome() = compose.waitUntilExactlyOneExists(hasText("Nothing to show yet"), 10_000)

    @Test
    fun signedInUserPassesTheGateToHomeAndBackThereLeavesTheApp() {
        signIn("tv@home.test")
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        awaitHome()
        compose.runOnIdle { (activity as MainActivity).onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun guestLandsOnHomeAndANewerVersionIsOfferedUntilDismissed() {
        signOut()
        stub.latestAppVersion = "1.1"
        ActivityScenario.launch(MainActivity::class.java)
        awaitHome()
        compose.waitUntilExactlyOneExists(hasText("Update available"), 10_000)
        compose.onNodeWithText("Not now").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitUntilDoesNotExist(hasText("Update available"), 5_000)
    }

    @Test
    fun sanityAdultOpensSettings() {
        signIn("adult@home.test")
        ActivityScenario.launch(MainActivity::class.java)
        awaitHome()
        compose.onNodeWithText("Open Settings").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
    }

    @Test
    fun kidsProfileCannotOpenSettings() {
        stub.registerAccount("family@home.test", "secret-pass")
        stub.setPaid("family@home.test")
        runBlocking {
            container.authRepository.login("family@home.test", "secret-pass").getOrThrow()
            val profiles = container.profileRepository
            withTimeout(5_000) { profiles.state.first { it.ready && it.supported } }
            val kid = profiles.create("Kid", "sun", kids = true, pin = null)
            profiles.choose(kid.id)
            withTimeout(5_000) { ActiveProfile.kids.first { it } }
        }
        ActivityScenario.launch(MainActivity::class.java)
        awaitHome()
        compose.onNodeWithText("Open Settings").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        compose.onNodeWithText("Nothing to show yet").assertExists()
    }
}
