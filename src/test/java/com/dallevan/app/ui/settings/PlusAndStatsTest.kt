package com.dallevan.app.ui.settings

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlusAndStatsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container
    private val email = "plus@home.test"

    @Before fun signIn() {
        runBlocking {
            stub.registerAccount(email, "secret-pass")
            container.authRepository.login(email, "secret-pass").getOrThrow()
            withTimeout(5_000) { container.guestGate.isGuest.first { !it } }
        }
    }

    @After fun tearDown() {
        runBlocking { container.authRepository.signOut() }
        stub.stop()
    }

    @Test
    fun plusTabSellsPlansAndOnlyTheStubMarksTheAccountPaid() {
        compose.setContent { Column { PlusSettingsContent(FocusRequester(), FocusRequester(), FocusRequester()) } }
        compose.waitUntilExactlyOneExists(hasText("You're on the free plan"), 10_000)
        compose.waitUntilExactlyOneExists(hasText("$3.99 / month"), 10_000)
        compose.onNodeWithText("Monthly", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilExactlyOneExists(hasText("Scan to finish on your phone"), 10_000)
        runBlocking { container.plusRepository.refresh() }
        assertFalse(container.plusRepository.status.value.active)

        stub.setPaid(email)
        runBlocking { container.plusRepository.refresh() }
        compose.waitUntilExactlyOneExists(hasText("Plus is active"), 10_000)
        compose.onNodeWithText("Supporters board", substring = true).assertExists()
    }

    @Test
    fun recommendationsTabListsALikedTitleAndRemovesIt() {
        runBlocking {
            container.feedbackRepository.set(FeedbackTarget("tt0000001", "Steel Horizon", "p", ContentType.MOVIE), Feedback.LIKE)
        }
        compose.setContent { Column { RecommendationsSettingsContent(FocusRequester(), FocusRequester()) } }
        compose.waitUntilExactlyOneExists(hasContentDescription("Steel Horizon"), 10_000)
        compose.onNodeWithText("Liked (1)").assertExists()
        compose.onNodeWithContentDescription("Steel Horizon").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilDoesNotExist(hasContentDescription("Steel Horizon"), 10_000)
    }
}
