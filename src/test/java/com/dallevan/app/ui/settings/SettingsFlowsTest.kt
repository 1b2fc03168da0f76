/*
 * Drives whole-app settings flows by launching MainActivity against a BackendStub account that
 * each test signs into first. The after-watch test arms the Plus nudge through
 * plusNudgeRepository. The helper until then idles the app until the host has settled the nudge,
 * and the test checks the resulting screen and the nudge record. The sign-out test goes through
 * the Settings screen and then checks that the session and the blocked genres are empty. Teardown
 * closes the activity, signs out and stops the stub, in that order.
 */
package com.dallevan.app.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.FreshViewModelFactory
import com.dallevan.app.MainActivity
import com.dallevan.app.ui.plus.AFTER_WATCH_ASK
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings flows through the whole app: the after-watch Plus nudge and sign out. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsFlowsTest {
    /**
     * An empty rule composes nothing itself; the tests search the nodes of the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container
    private val email = "flows@home.test"
    private val nudges = container.plusNudgeRepository

    @Before fun signIn() {
        stub.registerAccount(email, "secret-pass")
        runBlocking {
            container.authRepository.login(email, "secret-pass").getOrThrow()
            withTimeout(10_000) { container.guestGate.isGuest.first { !it } }
            withTimeout(10_000) { container.plusRepository.status.first { it.paywall } }
        }
    }

    /**
     * Stays null unless a test launches the activity, so teardown closes only a scenario that
     * exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        runBlocking { container.accountSwitchCoordinator.signOut() }
        stub.stop()
    }

    /**
     * Fires the node's click action by exact text instead of simulating touch input.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The declared Unit type makes the runBlocking block give Unit and throw away the status that
     * withTimeout returns. The wait lasts until the status agrees with the wanted paid state, so
     * later steps never see the previous value.
     */
    private fun refreshPlus(active: Boolean): Unit = runBlocking {
        container.plusRepository.refresh()
        withTimeout(10_000) { container.plusRepository.status.first { it.paywall && it.active == active } }
    }

    /** Arms the after-watch ask as the player does, and waits until the host has decided. */
    private fun finishAWatch() {
        nudges.requestAfterWatch()
        // Returns once the pending flag has been cleared, whether or not the ask was shown.
        until { !nudges.afterWatchPending.value }
    }

    /** Idles the app between checks of [done], a frame on (not from inside waitUntil's check, which can fall in a layout pass). */
    private fun until(done: () -> Boolean) {
        // 300 rounds, each with 30 ms of sleep plus a frame and an idle, give up after at least 9
        // s and then throw an IllegalStateException.
        repeat(300) { compose.waitForIdle(); if (done()) return; compose.mainClock.advanceTimeByFrame(); Thread.sleep(30) }
        error("timed out")
    }

    @Test
    fun afterWatchNudgeSkipsPlusShowsOnceWithinTheGapAndGoOpensThePlusTab() {
        stub.setPaid(email)
        refreshPlus(true)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilExactlyOneExists(hasText("Nothing to show yet"), 10_000)
        finishAWatch()
        // A paid account finishes a watch with no ask on screen.
        compose.onNodeWithText(AFTER_WATCH_ASK.headline).assertDoesNotExist()

        stub.setPaid(email, false)
        refreshPlus(false)
        // Now unpaid, the same watch ending should bring up the ask.
        finishAWatch()
        compose.waitUntilExactlyOneExists(hasText(AFTER_WATCH_ASK.headline), 10_000)
        click("Get Plus")
        compose.waitUntilExactlyOneExists(hasText("You're on the free plan"), 10_000)
        // The record counts the after_watch ask shown once.
        assertEquals(mapOf("after_watch" to 1), nudges.record.value?.shown)

        // A second watch ending right after the first should show no ask; this test expects that
        // after one showing.
        finishAWatch()
        compose.onNodeWithText(AFTER_WATCH_ASK.headline).assertDoesNotExist()
    }

    @Test
    fun signOutReturnsToTheAuthStartAndClearsLocalData() {
        // A genre is blocked before launch so the test can check later that sign-out emptied it.
        runBlocking { container.blockedGenresRepository.setBlocked(listOf("Horror")) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilExactlyOneExists(hasText("Open Settings"), 10_000)
        click("Open Settings")
        compose.waitUntilExactlyOneExists(hasText("Sign out"), 10_000)
        click("Sign out")
        compose.waitUntilExactlyOneExists(hasText("Create Account"), 10_000)
        // Waits for the settings entry to disappear as well, so the auth start has fully replaced
        // the settings screen.
        compose.waitUntilDoesNotExist(hasText("Sign out"), 10_000)
        assertNull(container.authRepository.getCurrentSession())
        // The blocked genre stored before launch is gone once signed out.
        assertEquals(emptyList<String>(), container.blockedGenresRepository.effectiveGenres.value)
    }
}
