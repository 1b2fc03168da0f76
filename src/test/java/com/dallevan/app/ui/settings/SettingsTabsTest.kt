/*
 * Composes settings panes one at a time against an AddonStub that installStub installs through the
 * add-on repository. The tests check what each change leads to in ProviderRegistry, in repository
 * flows, in a freshly built HomeViewModel or in DevicePlayerPrefs. The helper until idles the app
 * and steps one frame between checks. The BackendStub runs for every test, but only the add-add-on
 * test logs in, and teardown signs out and stops both stubs.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.ui.home.HomeUiState
import com.dallevan.app.ui.home.HomeViewModel
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.player.SubtitleSize
import com.dallevan.stubs.addon.AddonStub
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
class SettingsTabsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * Started and published as the backend URL before the application is fetched below.
     */
    private val backend = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    /**
     * Constructing the stub starts its HTTP server on a free local port.
     */
    private val stub = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val addons = app.container.addonRepository
    /**
     * One requester fills every focus parameter of the panes.
     */
    private val focus = FocusRequester()

    @After fun tearDown() {
        runBlocking { app.container.accountSwitchCoordinator.signOut() }
        stub.stop()
        backend.stop()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun installStub() = runBlocking {
        // Clearing first means the stub ends up as the only installed add-on.
        addons.clearAll()
        addons.install(stub.manifestUrl)
        // The wait ends once the registry holds any provider at all.
        withTimeout(10_000) { ProviderRegistry.providers.first { it.isNotEmpty() } }
    }

    /** Waits until Home, as the app lays it out, is [done]. */
    private fun home(done: (HomeUiState.Success) -> Boolean) {
        // Each call builds a new model, which reads the repositories as they are at that point.
        val model = HomeViewModel(app)
        // The safe cast gives null while Home is loading or failed, so the check fails and the
        // loop goes on.
        until { (model.uiState.value as? HomeUiState.Success)?.let(done) == true }
    }

    /** Idles the app between checks of [done], a frame on (not from inside waitUntil's check, which can fall in a layout pass). */
    private fun until(done: () -> Boolean) {
        // 300 rounds with 30 ms of sleep each give up after at least 9 s.
        repeat(300) { compose.waitForIdle(); if (done()) return; compose.mainClock.advanceTimeByFrame(); Thread.sleep(30) }
        error("timed out")
    }

    @Test
    fun addonIsListedThenDisabledThenRemoved() {
        installStub()
        compose.setContent { Column { AddonsSettingsContent({}, focus, focus, focus) } }
        compose.waitUntilExactlyOneExists(hasText("Stub Add-on"), 10_000)
        // Clicking the add-on's row disables it, and the registry should then drop its provider.
        click("Stub Add-on")
        until { ProviderRegistry.providers.value.isEmpty() }
        compose.onNodeWithContentDescription("Remove Stub Add-on").performSemanticsAction(SemanticsActions.OnClick)
        until { addons.installedAddons.value.isEmpty() }
        // performScrollToNode fails when no node matches, so this line also checks that the empty
        // message exists.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("No addons installed yet"))
    }

    @Test
    fun addAddonRefusesABadUrlAndInstallsTheStub() {
        backend.registerAccount("tv@home.test", "secret-pass")
        runBlocking {
            addons.clearAll()
            app.container.authRepository.login("tv@home.test", "secret-pass").getOrThrow()
            withTimeout(10_000) { app.container.guestGate.isGuest.first { !it } }
        }
        var left = false
        compose.setContent { AddAddonScreen(onSignIn = {}, onBack = { left = true }) }
        compose.waitUntilExactlyOneExists(hasText("Install"), 10_000)
        compose.onNodeWithText("Add-on URL").performTextInput("not an address")
        click("Install")
        compose.waitUntilExactlyOneExists(hasText("That isn't a web address. It starts with http:// or https://."), 10_000)
        compose.onNodeWithText("Add-on URL").performTextClearance()
        compose.onNodeWithText("Add-on URL").performTextInput(stub.manifestUrl)
        click("Install")
        // onBack runs only after the screen leaves, which follows a successful install.
        until { left }
        assertEquals(listOf("Stub Add-on"), addons.installedAddons.value.map { it.manifest.name })
    }

    @Test
    fun movingARowDownChangesHomesOrder() {
        installStub()
        // Resets any stored row order so that the stub's default order is where the test starts.
        runBlocking { app.container.homeRowPreferencesRepository.setRowOrder(emptyList()) }
        compose.setContent { Column { HomeRowsSettingsContent(focus, focus, focus) } }
        compose.waitUntilExactlyOneExists(hasText("Stub Add-on"), 10_000)
        // Opens the add-on's entry so that its rows and their move buttons appear.
        click("Stub Add-on")
        compose.waitUntilExactlyOneExists(hasText("Popular Movies"), 10_000)
        compose.onNodeWithContentDescription("Move Popular Movies down").performSemanticsAction(SemanticsActions.OnClick)
        // Home's streaming tiles row can come first; Popular Movies now follows Action.
        home { s -> s.sections.map { it.title }.let { it.indexOf("Action") in 0 until it.indexOf("Popular Movies") } }
    }

    @Test
    fun blockingAGenreHidesItsTitles() {
        installStub()
        // Starts with no genre blocked.
        runBlocking { app.container.blockedGenresRepository.clearBlocked() }
        compose.setContent { Column { BlockedGenresSettingsContent(focus, focus, focus) } }
        compose.waitUntilExactlyOneExists(hasText("Drama"), 10_000)
        click("Drama")
        // Harbor Lights (Drama) leaves Popular Movies; the Action row stays.
        home { s -> s.sections.any { it.title == "Action" } && s.sections.single { it.title == "Popular Movies" }.items.none { it.title == "Harbor Lights" } }
    }

    @Test
    fun subtitleSizeChosenHereIsWhatThePlayerReads() {
        compose.setContent { Column { SubtitleSettingsContent(focus, focus, focus) } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Large"))
        // The assertion runs straight after the click with no wait, so the choice has to be stored
        // by the time the click returns.
        click("Large")
        assertEquals(SubtitleSize.LARGE, DevicePlayerPrefs.subtitleSize(app))
    }
}
