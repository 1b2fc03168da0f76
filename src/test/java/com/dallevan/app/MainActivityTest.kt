/*
 * Runs the whole app under Robolectric against a local backend stub and, in some tests, a stub
 * add-on. Each test signs in or out through the app container, launches MainActivity, then sends
 * remote keys and checks focus and text on screen. press() wraps each key in a down and an up and
 * then waits for idle. until() moves the compose clock, the main looper and real time together so
 * the player's clock advances. tearDown closes the activity, signs out and stops the stub, so no
 * session or composition carries into the next test.
 */
package com.dallevan.app

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.profile.ActiveProfile
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * waitUntilExactlyOneExists, waitUntilAtLeastOneExists and waitUntilDoesNotExist are experimental
 * test APIs.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario starts the activity. The rule is used only to
     * find nodes, wait on them and drive the clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Clears the static AndroidViewModelFactory before each test, so viewModel() builds over this
     * test's application.
     */
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * Each test instance starts its own stub and points the app at its base URL through the
     * dallevan.backendUrl property.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container

    /**
     * Kept so tearDown can close whichever activity launch() started; it stays null if a test
     * never launched one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app; closed after the test so its compositions don't outlive it. */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After fun tearDown() {
        // The activity closes first, then the session is signed out, and the stub stops last,
        // after sign-out has run against it.
        scenario?.close()
        runBlocking { container.accountSwitchCoordinator.signOut() }
        stub.stop()
    }

    /**
     * Registers the account on the stub, then logs in through the app's own repository. It waits
     * up to 10 s for the guest gate to report a signed-in user, so the screens launched next see
     * one.
     */
    private fun signIn(email: String) = runBlocking {
        stub.registerAccount(email, "secret-pass")
        container.authRepository.login(email, "secret-pass").getOrThrow()
        withTimeout(10_000) { container.guestGate.isGuest.first { !it } }
    }

    private fun signOut() = runBlocking {
        container.authRepository.signOut()
        withTimeout(10_000) { container.guestGate.isGuest.first { it } }
    }

    /** Home with no add-on installed: its empty state. */
    private fun awaitHome() = compose.waitUntilExactlyOneExists(hasText("Nothing to show yet"), 10_000)

    @Test
    fun signedInUserPassesTheGateToHomeAndBackThereLeavesTheApp() {
        signIn("tv@home.test")
        lateinit var activity: MainActivity
        launch().onActivity { activity = it }
        awaitHome()
        // Back on Home, the first destination, has to finish the activity rather than move within
        // the app.
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun homeShowsTheAddonRowsACardOpensItsDetailAndInThePlayerRightSeeksOrMovesFocus() {
        // The stub add-on serves the catalog rows and a stream. The finally block uninstalls and
        // stops it even when an assertion fails.
        val addon = AddonStub()
        try {
            signIn("viewer@home.test")
            runBlocking { container.addonRepository.install(addon.manifestUrl) }
            val scenario = launch()
            compose.waitUntilAtLeastOneExists(hasText("Popular Movies"), 10_000)
            // Top nav -> hero's Play -> the streaming tiles -> the first card of the first row (best rated first). Held, its menu
            // adds the title to My List and gives the card focus back; pressed, the card opens.
            press(scenario, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
            val center = KeyEvent.KEYCODE_DPAD_CENTER
            // A hold is sent by hand: a down, a second down with repeat count 1, then an up. The
            // card treats this as a long press and opens its menu.
            scenario.onActivity { activity ->
                listOf(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, center, 0), KeyEvent(0, 0, KeyEvent.ACTION_DOWN, center, 1), KeyEvent(KeyEvent.ACTION_UP, center)).forEach(activity::dispatchKeyEvent)
            }
            compose.waitForIdle()
            press(scenario, KeyEvent.KEYCODE_DPAD_DOWN)
            compose.onNodeWithText("Add to My List").assertIsFocused()
            press(scenario, center)
            // The check waits on the My List repository rather than the screen, until the card's
            // title id is in the list.
            runBlocking { withTimeout(10_000) { container.myListRepository.items.first { items -> items.any { it.id == "tt9100006" } } } }
            // The menu has handed focus back to the card, so this centre press opens its details.
            press(scenario, center)
            compose.waitUntilDoesNotExist(hasText("Popular Movies"), 10_000)
            compose.waitUntilAtLeastOneExists(hasText("A crew wakes a century too early."), 10_000)

            // Play -> the add-on's stream: with the player's controls hidden Right seeks 10 s; once
            // Up shows them, Right moves along them to Choose player.
            press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            // The sources list shows the stub's stream by name, and the screen focuses the first
            // row for the next centre press.
            compose.waitUntilAtLeastOneExists(hasText("Stub 1080p"), 10_000)
            press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            val playback = container.playbackService.state
            // The wait lasts until the player knows the duration, so a seek has a range to move
            // in.
            until { playback.value.durationMs != null }
            press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT)
            // Right with the controls hidden must seek, which shows as the position reaching at
            // least 9 000 ms.
            until { (playback.value.positionMs ?: 0L) >= 9_000L }
            press(scenario, KeyEvent.KEYCODE_DPAD_UP)
            until { playback.value.controlsShown }
            // Five Rights walk along the shown controls to Choose player.
            repeat(5) { press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT) }
            compose.onNodeWithContentDescription("Choose player").assertIsFocused()
        } finally {
            runBlocking { container.addonRepository.clearAll() }
            addon.stop()
        }
    }

    /**
     * Each code goes to the activity as a down and an up, then the test waits for idle so the next
     * key sees settled focus.
     */
    private fun press(scenario: ActivityScenario<MainActivity>, vararg codes: Int) = codes.forEach { code ->
        scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    /** Waits with the main looper's clock moving, so the player's clock moves too. */
    private fun until(done: () -> Boolean) {
        // Up to 600 rounds of 50 ms, about 30 s. Each round advances the compose clock, idles the
        // main looper and sleeps in real time.
        repeat(600) {
            if (done()) return
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        error("timed out")
    }

    @Test
    fun guestLandsOnHomeAndANewerVersionIsOfferedUntilDismissed() {
        signOut()
        // Set before launch, so the version check run at launch gets 1.1 as the latest version.
        stub.latestAppVersion = "1.1"
        launch()
        awaitHome()
        compose.waitUntilExactlyOneExists(hasText("Update available"), 10_000)
        // Not now must already hold focus from the dialog's own request. A centre press on it
        // dismisses the prompt.
        compose.onNodeWithText("Not now").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitUntilDoesNotExist(hasText("Update available"), 10_000)
    }

    @Test
    fun kidsProfileCannotOpenSettings() {
        signIn("family@home.test")
        // Marks the account paid on the stub. The next step then waits until profiles are ready
        // and supported.
        stub.setPaid("family@home.test")
        runBlocking {
            val profiles = container.profileRepository
            withTimeout(10_000) { profiles.state.first { it.ready && it.supported } }
            // A kids profile with no PIN is created and chosen. The wait on ActiveProfile.kids
            // ensures it is in effect before launch.
            val kid = profiles.create("Kid", "sun", kids = true, pin = null)
            profiles.choose(kid.id)
            withTimeout(10_000) { ActiveProfile.kids.first { it } }
        }
        launch()
        awaitHome()
        // Home's empty state gives focus to Open Settings.
        val settings = compose.onNodeWithText("Open Settings").assertIsFocused()
        settings.performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForIdle()
        // For the kids profile the press does nothing, and Home's empty state stays.
        compose.onNodeWithText("Nothing to show yet").assertExists()
        // The same key opens Settings for the grown-up profile.
        runBlocking {
            container.profileRepository.choose("main")
            withTimeout(10_000) { ActiveProfile.kids.first { !it } }
        }
        // The same node is pressed again after switching to the main profile. This time Settings
        // opens, as its Sign out entry shows.
        settings.performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitUntilExactlyOneExists(hasText("Sign out"), 10_000)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun searchDownFromTheNavReachesTheFieldAndATypedQuerysResults() {
        val addon = AddonStub()
        try {
            signIn("seeker@home.test")
            runBlocking { container.addonRepository.install(addon.manifestUrl) }
            val scenario = launch()
            compose.waitUntilAtLeastOneExists(hasText("Popular Movies"), 10_000)
            // Home's tab -> Search, opened; Down from its tab -> the query field; OK starts typing.
            press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitUntilExactlyOneExists(hasText("Enter title, actor, genre"), 10_000)
            press(scenario, KeyEvent.KEYCODE_DPAD_DOWN)
            compose.onNodeWithText("Enter title, actor, genre").assertIsFocused()
            // The typing cursor blinks for ever: from here the clock moves only in until, and
            // state written outside composition is sent on by hand.
            compose.mainClock.autoAdvance = false
            press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            // With autoAdvance off, nothing else sends state written outside composition, so
            // sendApplyNotifications does. The loop runs until a text field exists.
            until { Snapshot.sendApplyNotifications(); compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput("glass")
            // Results arrive asynchronously, so the loop polls until the matching card appears.
            until { Snapshot.sendApplyNotifications(); compose.onAllNodes(hasContentDescription("Orbit of Glass")).fetchSemanticsNodes().isNotEmpty() }
            // Back leaves typing; Down goes to the first result.
            press(scenario, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN)
            // The first result is identified by its content description.
            compose.onNodeWithContentDescription("Orbit of Glass").assertIsFocused()
        } finally {
            runBlocking { container.addonRepository.clearAll() }
            addon.stop()
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theAvatarOpensProfilesAndChoosingTheProfileReturnsHome() {
        signIn("viewer@home.test")
        val scenario = launch()
        awaitHome()
        // Open Settings -> Home's tab -> along the tabs to the avatar pill, opened.
        press(scenario, KeyEvent.KEYCODE_DPAD_UP)
        // Six Rights move along the tabs to the avatar pill, whose text is the account's name.
        repeat(6) { press(scenario, KeyEvent.KEYCODE_DPAD_RIGHT) }
        compose.onNodeWithText("viewer").assertIsFocused()
        press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitUntilExactlyOneExists(hasText("Who's watching?"), 10_000)
        // The profile chooser opens with focus on the current profile.
        compose.onNodeWithText("viewer").assertIsFocused()
        press(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
        awaitHome()
        // After choosing, the repository must report a chosen profile as well as Home showing.
        assertTrue(container.profileRepository.state.value.chosen)
    }

    @Test
    fun withoutPlusAddProfileAsksForPlusAndGetPlusOpensItsTab() {
        signIn("viewer@home.test")
        // The test waits until Plus status shows the paywall and no active Plus, so Add Profile
        // asks for Plus.
        runBlocking { withTimeout(10_000) { container.plusRepository.status.first { it.paywall && !it.active } } }
        launch()
        awaitHome()
        click("viewer")
        compose.waitUntilExactlyOneExists(hasText("Who's watching?"), 10_000)
        click("Add Profile")
        compose.waitUntilExactlyOneExists(hasText("Give everyone their own profile."), 10_000)
        click("Get Plus")
        compose.waitUntilExactlyOneExists(hasText("$3.99 / month"), 10_000)
    }

    /**
     * Clicks through the semantics action rather than keys, so focus order plays no part.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
}
