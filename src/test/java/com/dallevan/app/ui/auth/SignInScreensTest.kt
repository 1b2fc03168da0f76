/*
 * Exercises the sign-in screens against the stub backend. The QR screen must show the stub's
 * activation URL and sign in once its session is approved. The password screen must show an error
 * for a wrong password and then succeed with the right one. A guest on Home must reach the
 * password form through the sign-in chooser, which offers no guest option there, and land back on
 * Home signed in. show and MainActivity launches are both recorded in scenarios so tearDown can
 * close each one before signing out and stopping the stub.
 */
package com.dallevan.app.ui.auth

import com.dallevan.app.FreshViewModelFactory
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.MainActivity
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * The backend URL property is set at construction, before the application container's clients
     * are first used in a test.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val container = app.container
    /**
     * Set by the screens' signed-in callbacks and polled by awaitSignedIn.
     */
    private var signedIn = false
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** The screens get view models of this test's application (the default factory keeps the first one's). */
    private fun show(content: @Composable () -> Unit) {
        scenarios += ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
    }

    /** The view models' work resumes on the main looper, whose clock only moves when told. */
    private fun awaitSignedIn() =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); signedIn }

    /**
     * Replaces the text in both fields rather than appending, so calling it twice retypes the
     * password cleanly.
     */
    private fun signInWithPassword(password: String) {
        compose.onNodeWithText("Email").performTextReplacement("tv@home.test")
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign In")
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        // Signing out resets the shared container, so a later test starts again as a guest.
        runBlocking { container.accountSwitchCoordinator.signOut() }
        stub.stop()
    }

    @Test
    fun qrShowsTheStubsActivationUrlAndApprovingItSignsIn() {
        stub.registerAccount("tv@home.test", "secret-pass")
        show { QrSignInScreen({ signedIn = true }, viewModel { QrSignInViewModel(app, createSavedStateHandle()) }) }
        // A substring match is used because the code after "code=" changes on every run.
        compose.waitUntilExactlyOneExists(hasText("${stub.baseUrl}/activate?code=", substring = true), 10_000)
        // single() fails unless the screen opened exactly one QR session. That session is then
        // approved for the registered account.
        stub.approveQr(stub.qrSessions.keys.single(), "tv@home.test")
        awaitSignedIn()
        assertFalse(container.guestGate.isGuest.value)
    }

    @Test
    fun passwordLoginShowsAWrongPasswordThenSignsInWithTheRightOne() {
        stub.registerAccount("tv@home.test", "secret-pass")
        show { PasswordAuthScreen({ signedIn = true }, viewModel { PasswordAuthViewModel(app, createSavedStateHandle()) }) }
        signInWithPassword("wrong-pass")
        // The same screen stays up after the rejection, so the next call retypes into the same
        // fields.
        compose.waitUntilExactlyOneExists(hasText("Wrong email or password."), 10_000)
        signInWithPassword("secret-pass")
        awaitSignedIn()
    }

    @Test
    fun guestOnHomeIsAskedToSignInWithoutTheGuestOptionAndComesBackSignedIn() {
        stub.registerAccount("tv@home.test", "secret-pass")
        // Waits for the guest state before launching, so Home opens in guest mode and shows its
        // empty state.
        runBlocking { withTimeout(10_000) { container.guestGate.isGuest.first { it } } }
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilExactlyOneExists(hasText("Nothing to show yet"), 10_000)
        // This is Home's Sign In. The second Sign In below is on the chooser that this one opens.
        click("Sign In")
        compose.waitUntilExactlyOneExists(hasText("Create Account"), 10_000)
        compose.onNodeWithText("Browse as Guest").assertDoesNotExist()
        click("Sign In")
        // The method picker appears after the chooser's Sign In, and typing on the remote leads to
        // the email and password form.
        compose.waitUntilExactlyOneExists(hasText("Type on My Remote"), 10_000)
        click("Type on My Remote")
        compose.waitUntilExactlyOneExists(hasText("Email"), 10_000)
        signInWithPassword("secret-pass")
        compose.waitUntilExactlyOneExists(hasText("Nothing to show yet"), 10_000)
        // Returning to Home's empty text alone does not prove sign-in, so the guest gate is
        // checked as well.
        assertFalse(container.guestGate.isGuest.value)
    }
}
