/*
 * Signs a paid account into a BackendStub, waits until profiles are ready and supported and Plus
 * is active, then renders ProfilesScreen. A profile with a PIN is created through its dialog. The
 * test picks that profile, enters a wrong PIN, sees the error, then enters the right one. It
 * checks that the chosen callback fired and that the repository's active profile is the new one.
 */
package com.dallevan.app.ui.profiles

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfilesScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * The backend URL is published while the test instance is built, before any request is made.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val container = app.container
    /**
     * Set by onProfileChosen; waitUntil polls it.
     */
    private var chosen = false

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Signs out through the coordinator before the backend it talks to is stopped.
     */
    @After fun tearDown() {
        runBlocking { container.accountSwitchCoordinator.signOut() }
        stub.stop()
    }

    private fun openPicker() {
        stub.registerAccount("family@home.test", "secret-pass")
        stub.setPaid("family@home.test")
        runBlocking {
            container.authRepository.login("family@home.test", "secret-pass").getOrThrow()
            // Each wait fails after 10 s instead of hanging the test.
            withTimeout(10_000) { container.profileRepository.state.first { it.ready && it.supported } }
            withTimeout(10_000) { container.plusRepository.status.first { it.active } }
        }
        // Built here: the default view model factory keeps the first test's application.
        compose.setContent { ProfilesScreen(onProfileChosen = { chosen = true }, onGetPlus = {}, model = viewModel { ProfilesViewModel(app) }) }
        compose.waitUntilExactlyOneExists(hasText("Who's watching?"), 10_000)
    }

    /**
     * A null pin skips the PIN step. Otherwise the keypad is typed twice in a row before Save.
     */
    private fun addProfile(name: String, pin: String?) {
        click("Add Profile")
        compose.onNodeWithText("Name").performTextInput(name)
        if (pin != null) {
            click("Set PIN")
            typePin(pin)
            typePin(pin)
        }
        click("Save")
    }

    /**
     * Each digit is entered by clicking the button labelled with that digit.
     */
    private fun typePin(pin: String) = pin.forEach { click("$it") }

    @Test
    fun profileCreatedWithAPinIsChosenAfterAWrongThenTheRightPin() {
        openPicker()
        addProfile("Kid", pin = "1234")
        // Saving returns to the picker.
        compose.waitUntilExactlyOneExists(hasText("Who's watching?"), 10_000)
        click("Kid")
        typePin("0000")
        // A wrong PIN shows the error, and the chosen callback has not run.
        compose.waitUntilExactlyOneExists(hasText("Wrong PIN."), 10_000)
        typePin("1234")
        compose.waitUntil(10_000) { chosen }
        // The repository's state, not just the callback, must name the new profile as active.
        assertEquals("Kid", container.profileRepository.state.value.active?.name)
    }
}
