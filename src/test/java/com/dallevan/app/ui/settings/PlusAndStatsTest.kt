/*
 * Runs the Plus, recommendations and stats settings panes on Robolectric against a BackendStub
 * account, using the real repositories from the application's container. Before each test it
 * registers and logs in an account, then waits until the guest gate has cleared and the Plus
 * status reports a paywall. After each test it signs out and stops the stub. A test moves the
 * account to paid with stub.setPaid followed by plusRepository.refresh, and then waits for the
 * pane on screen to change.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.plus.STATS_ASK
import com.dallevan.app.util.Iso8601
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.historyOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlusAndStatsTest {
    /**
     * The StandardTestDispatcher becomes the composition's effect context, so coroutines the panes
     * launch wait in its queue until the rule idles or one of its waits runs.
     */
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * The stub starts while the test class is built, and its base URL is put in the system
     * property before the container is read on the next line.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container
    private val email = "plus@home.test"

    @Before fun signIn() {
        runBlocking {
            stub.registerAccount(email, "secret-pass")
            // getOrThrow makes a failed login fail the setup with its own error instead of a later
            // timeout.
            container.authRepository.login(email, "secret-pass").getOrThrow()
            withTimeout(10_000) { container.guestGate.isGuest.first { !it } }
            // The Plus pane and the stats pane both branch on this status, so the tests wait for
            // its first paywall value before composing anything.
            withTimeout(10_000) { container.plusRepository.status.first { it.paywall } }
        }
    }

    @After fun tearDown() {
        // Sign-out runs before the stub stops.
        runBlocking { container.accountSwitchCoordinator.signOut() }
        stub.stop()
    }

    @Test
    fun plusTabSellsPlansAndShowsPlusOncePaid() {
        // The three focus requesters only satisfy the pane's parameters; no test moves focus.
        compose.setContent { Column { PlusSettingsContent(FocusRequester(), FocusRequester(), FocusRequester()) } }
        compose.waitUntilExactlyOneExists(hasText("You're on the free plan"), 10_000)
        compose.waitUntilExactlyOneExists(hasText("$3.99 / month"), 10_000)
        // Choosing the monthly plan should lead to the phone checkout prompt on the next line,
        // with no payment made yet.
        compose.onNodeWithText("Monthly", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilExactlyOneExists(hasText("Scan to finish on your phone"), 10_000)

        stub.setPaid(email)
        // The screen is not told about the payment directly; it has to pick up the refreshed
        // status from the repository.
        runBlocking { container.plusRepository.refresh() }
        compose.waitUntilExactlyOneExists(hasText("Plus is active"), 10_000)
        compose.onNodeWithText("Supporters board", substring = true).assertExists()
    }

    @Test
    fun recommendationsTabListsALikedTitleAndRemovesIt() {
        // The ratings are stored on a worker thread; the rule's StandardTestDispatcher resumes the
        // screen's collectors on the main thread, within the compose waits, which run the click too.
        val entries = container.feedbackRepository.entries
        runBlocking {
            container.feedbackRepository.set(FeedbackTarget("tt0000001", "Steel Horizon", "p", ContentType.MOVIE), Feedback.LIKE)
            // The pane is composed only after the like is marked synced, so it starts with exactly
            // one liked title.
            withTimeout(10_000) { entries.first { it["tt0000001"]?.synced == true } }
        }
        compose.setContent { Column { RecommendationsSettingsContent(FocusRequester(), FocusRequester()) } }
        compose.waitUntilExactlyOneExists(hasContentDescription("Steel Horizon"), 10_000)
        compose.onNodeWithText("Liked (1)").assertExists()
        compose.onNodeWithContentDescription("Steel Horizon").performSemanticsAction(SemanticsActions.OnClick)
        // The repository is checked first, and only then does the test wait for the tile to leave
        // the screen.
        compose.waitUntil(10_000) { entries.value.isEmpty() }
        compose.waitUntilDoesNotExist(hasContentDescription("Steel Horizon"), 10_000)
    }

    @Test
    fun statsTabIsLockedWithoutPlusAndWithPlusCountsTheStubsHistory() {
        val now = System.currentTimeMillis()
        // Heat is a completed movie at position 0 with a 7,200,000 ms duration, and the test
        // expects it to count as 2.0 h; its triple's ms value goes unused. Dark is season 1,
        // episode 1 at 1,800,000 ms, which is 0.5 h.
        listOf(Triple("Heat", null, 7_200_000L), Triple("Dark", 1, 1_800_000L)).forEach { (title, episode, ms) ->
            stub.historyOf(email) += buildJsonObject {
                put("providerId", "p"); put("contentId", title); put("contentType", if (episode == null) "MOVIE" else "TV_SHOW")
                // For Heat, episode is null, so both season and episode are written as JSON nulls.
                put("title", title); put("seasonNumber", episode); put("episodeNumber", episode)
                put("positionMs", if (episode == null) 0 else ms); put("durationMs", 7_200_000L)
                // Both entries were watched one hour before the test started.
                put("completed", episode == null); put("watchedAt", Iso8601.format(now - 3_600_000L))
            }
        }
        compose.setContent { Column { StatsSettingsContent(FocusRequester(), FocusRequester(), {}) } }
        // Before payment, the pane shows the Plus ask instead of numbers.
        compose.waitUntilExactlyOneExists(hasText(STATS_ASK.headline), 10_000)

        stub.setPaid(email)
        runBlocking { container.plusRepository.refresh() }
        // 7,200,000 + 1,800,000 = 9,000,000 ms, which is 2.5 h.
        compose.waitUntilExactlyOneExists(hasText("2.5 h"), 10_000)
        // Scrolls the pane's lazy list to its item keyed "top" so that the ranked rows below are
        // composed.
        compose.onNode(hasScrollAction()).performScrollToKey("top")
        // Ranks go by watched time, highest first: Heat at 2.0 h, then Dark at 0.5 h.
        compose.waitUntilExactlyOneExists(hasText("2. Dark · 0.5 h"), 10_000)
        compose.onNodeWithText("1. Heat · 2.0 h").assertExists()
    }
}
