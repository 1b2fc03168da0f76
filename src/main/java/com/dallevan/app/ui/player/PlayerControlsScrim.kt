/*
 * Draws a full-size black vertical gradient behind the player controls so they stay readable over
 * bright video.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Vertical legibility scrim: clear mid-video, dark at the top, darkest at the bottom for the controls.
@Composable
internal fun PlayerControlsScrim(modifier: Modifier = Modifier) {
    // Alpha runs between stops: 0.50 at the top, clear from 16% to 55% of the height, then 0.45 at
    // 78% and 0.88 at the bottom; at 8% height it is about 0.25.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color.Black.copy(alpha = 0.50f),
                        0.16f to Color.Black.copy(alpha = 0f),
                        0.55f to Color.Black.copy(alpha = 0f),
                        0.78f to Color.Black.copy(alpha = 0.45f),
                        1f to Color.Black.copy(alpha = 0.88f),
                    ),
                ),
            ),
    )
}
