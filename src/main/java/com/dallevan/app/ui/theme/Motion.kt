package com.dallevan.app.ui.theme

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Provides [content] with a tolerant BringIntoViewSpec from [MangoMotion.tolerantBringIntoViewSpec].
 *
 * The tolerances are given in dp and converted to pixels with the current density.
 * The spec is rebuilt whenever the density or any tolerance changes.
 */
@Composable
fun TolerantBringIntoView(
    topTolerance: Int = 3,
    bottomTolerance: Int = 10,
    startTolerance: Int = 0,
    endTolerance: Int = 0,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Keyed on density as well as the tolerances, because the pixel values depend on it and a
    // cached spec would keep stale pixels after a density change.
    val spec = remember(density, topTolerance, bottomTolerance, startTolerance, endTolerance) {
        MangoMotion.tolerantBringIntoViewSpec(
            topTolerancePx = with(density) { topTolerance.dp.toPx() },
            bottomTolerancePx = with(density) { bottomTolerance.dp.toPx() },
            startTolerancePx = with(density) { startTolerance.dp.toPx() },
            endTolerancePx = with(density) { endTolerance.dp.toPx() }
        )
    }
    // Applies only to scrollables inside content.
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/**
 * Provides [content] with an edge-safe BringIntoViewSpec from [MangoMotion.edgeSafeBringIntoViewSpec],
 * using an edge padding of 20 dp converted to pixels with the current density.
 */
@Composable
fun EdgeSafeBringIntoView(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // The 20 dp padding is fixed, so density is the only key.
    val spec = remember(density) {
        MangoMotion.edgeSafeBringIntoViewSpec(with(density) { 20.dp.toPx() })
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}
