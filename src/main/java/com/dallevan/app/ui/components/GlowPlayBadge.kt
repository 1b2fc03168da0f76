/*
 * Draws a circular play button in the brand gradient, set in the middle of a larger, soft accent
 * halo.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.ArcBrandGradient

/**
 * A play disc of [size] in the brand gradient, with a white play icon of [iconSize], centred in
 * a soft accent glow that fills [badgeSize].
 */
@Composable
fun GlowPlayBadge(size: Dp, badgeSize: Dp, iconSize: Dp, modifier: Modifier = Modifier) {
    // The outer circle takes badgeSize and fades radially from the accent at 45% alpha to
    // transparent, which makes the glow around the disc.
    Box(
        modifier = modifier
            .size(badgeSize)
            .background(Brush.radialGradient(listOf(ArcAccent.copy(alpha = 0.45f), Color.Transparent)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The disc is centred in the halo, so the glow shows only where badgeSize is larger than
        // size.
        Box(
            modifier = Modifier.size(size).background(ArcBrandGradient, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative and white, and is sized on its own with iconSize so it can be
            // scaled separately from the disc.
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(iconSize))
        }
    }
}
