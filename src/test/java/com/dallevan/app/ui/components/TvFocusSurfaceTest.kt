/*
 * Composes three TvFocusSurface boxes in a column and focuses A. The D-pad test checks that A's
 * explicit down and left requesters override the default focus search, sending Down to C and Left
 * to B. The second test checks that a short centre press counts as a click, and that a held centre
 * press counts as a long click only. On release, the long click passes A's own requester to
 * onLongClickReleased. setUp must run first in every test because it composes the content and
 * assigns aRequester.
 */
package com.dallevan.app.ui.components

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TvFocusSurfaceTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    private var clicks = 0
    private var longClicks = 0
    /**
     * Records whatever requester onLongClickReleased receives, so the test can compare it with A's
     * by identity.
     */
    private var handedBack: FocusRequester? = null
    /**
     * Assigned during composition, so it is only set after setUp's setContent has composed.
     */
    private lateinit var aRequester: FocusRequester

    private fun setUp() {
        compose.setContent {
            // remember keeps the same requester instances across recompositions, which the
            // identity check below relies on.
            aRequester = remember { FocusRequester() }
            val b = remember { FocusRequester() }
            val c = remember { FocusRequester() }
            Column {
                // Default search would take Down to B; the requesters send Down to C and Left to B.
                TvFocusSurface(
                    onClick = { clicks++ },
                    modifier = Modifier.size(60.dp),
                    onLongClick = { longClicks++ },
                    onLongClickReleased = { handedBack = it },
                    focusRequester = aRequester,
                    downFocusRequester = c,
                    leftFocusRequester = b,
                ) { Text("A") }
                TvFocusSurface(onClick = {}, modifier = Modifier.size(60.dp), focusRequester = b) { Text("B") }
                TvFocusSurface(onClick = {}, modifier = Modifier.size(60.dp), focusRequester = c) { Text("C") }
            }
        }
        // Every test starts with A focused, since its keys are sent to the root and go to the
        // focused node.
        compose.onNodeWithText("A").requestFocus()
    }

    @Test
    fun dpadKeysFollowTheNeighbourRequesters() {
        setUp()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNodeWithText("C").assertIsFocused()
        // After Down has moved focus to C, A is refocused through its requester on the UI thread
        // before the Left check.
        compose.runOnIdle { aRequester.requestFocus() }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        compose.onNodeWithText("B").assertIsFocused()
    }

    @Test
    fun centreClicksAndAHeldCentreLongClicks() {
        setUp()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // One short press gives one click and no long click.
        compose.runOnIdle { assertEquals(1 to 0, clicks to longClicks) }

        // Held past the key-repeat delay: a long click, no click, and the release hands focus back.
        compose.onRoot().performKeyInput {
            keyDown(Key.DirectionCenter)
            // 700 ms of virtual event time passes between key down and key up.
            advanceEventTime(700)
            keyUp(Key.DirectionCenter)
        }
        compose.runOnIdle {
            assertEquals(1 to 1, clicks to longClicks)
            // assertSame requires the very instance given to A, not just an equal requester.
            assertSame(aRequester, handedBack)
        }
    }
}
