/*
 * Shows the full-screen error state and checks two things: Try Again holds focus without any
 * request from the test, and a D-pad centre press on the root calls onRetry exactly once.
 */
package com.dallevan.app.ui.components

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FullScreenErrorStateTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    @Test
    fun retryTakesFocusAndFiresOnCentre() {
        var retries = 0
        compose.setContent { FullScreenErrorState(message = "Couldn't load Home.", onRetry = { retries++ }) }
        compose.onNodeWithText("Try Again").assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // runOnIdle reads the counter only after the key event has been fully processed.
        compose.runOnIdle { assertEquals(1, retries) }
    }
}
