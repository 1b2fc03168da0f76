package com.dallevan.app.ui.auth

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @get:Rule val compose = createComposeRule()

    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container
    private var signedIn = false

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @After fun tearDown() {
        println("TREE " + compose.onRoot().printToString())
        runBlocking { container.authRepository.signOut() }
        stub.stop()
    }

    @Test
    fun qrShowsTheStubsActivationUrlAndApprovingItSignsIn() {
        stub.registerAccount("tv@home.test", "secret-pass")
        compose.setContent { QrSignInScreen(onAuthenticated = { signedIn = true }) }
        compose.waitUntilExactlyOneExists(hasText("${stub.baseUrl}/activate?code=", substring = true), 5_000)
        stub.approveQr(stub.qrSessions.keys.single(), "tv@home.test")
        // The screen polls every 2 s of the main looper's clock.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); signedIn }
        assertFalse(container.guestGate.isGuest.value)
    }

    @Test
    fun passwordLoginShowsAWrongPasswordThenSignsInWithTheRightOne() {
        stub.registerAccount("tv@home.test", "secret-pass")
        compose.setContent { PasswordAuthScreen(onAuthenticated = { signedIn = true }) }
        compose.onNodeWithText("Email").performTextInput("tv@home.test")
        compose.onNodeWithText("Password").performTextInput("wrong-pass")
        click("Sign In")
        compose.waitUntilExactlyOneExists(hasText("Wrong email or password."), 5_000)
        compose.onNodeWithText("Password").performTextReplacement("secret-pass")
        click("Sign In")
        compose.waitUntil(5_000) { signedIn }
    }
}
