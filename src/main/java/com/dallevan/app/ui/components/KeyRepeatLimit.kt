/*
 * Throttles held D-pad UP/DOWN keys. A preview key handler asks allowVerticalMove whether each
 * key-down may pass and consumes it when it may not, so a held key moves at most once per
 * interval.
 */
package com.dallevan.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

const val VERTICAL_REPEAT_INTERVAL_MS = 120L

/**
 * A first press (repeatCount 0) always passes. A repeat passes only once the interval has elapsed:
 * with lastMove at 1000, a repeat at 1110 is blocked and one at 1120 passes.
 */
fun allowVerticalMove(
    repeatCount: Int,
    nowMs: Long,
    lastMoveMs: Long,
    intervalMs: Long = VERTICAL_REPEAT_INTERVAL_MS,
): Boolean = repeatCount == 0 || nowMs - lastMoveMs >= intervalMs

/** Slows D-pad UP/DOWN repeats while a key is held. */
fun Modifier.limitVerticalKeyRepeat(
    intervalMs: Long = VERTICAL_REPEAT_INTERVAL_MS,
): Modifier = composed {
    // Holds the time of the last allowed move and survives recomposition.
    var lastMove by remember { mutableLongStateOf(0L) }
    // The handler is rebuilt only when intervalMs changes.
    val handler = remember(intervalMs) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionUp || event.key == Key.DirectionDown)
            ) {
                val now = event.nativeKeyEvent.eventTime
                if (allowVerticalMove(event.nativeKeyEvent.repeatCount, now, lastMove, intervalMs)) {
                    // Returning false lets the event continue to focus handling.
                    lastMove = now
                    false
                } else {
                    // Swallow repeats that arrive faster than the interval.
                    true
                }
            } else {
                false
            }
        }
    }
    // Preview runs before children see the event.
    onPreviewKeyEvent(handler)
}
