package com.dallevan.app.ui.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max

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

object MangoMotion {
    /** Drives focus lifts, glows and colour changes of cards and tiles. */
    val focusTween: AnimationSpec<Float> = tween(durationMillis = 160, easing = FastOutSlowInEasing)

    /** Scrolls the least distance that shows the focused item, with a short tween. */
    val fastBringIntoViewSpec: BringIntoViewSpec = object : BringIntoViewSpec {
        override val scrollAnimationSpec: AnimationSpec<Float> =
            tween(durationMillis = 120, easing = FastOutSlowInEasing)
    }

    /** Focus changes never scroll; the screen does its own scrolling. */
    val disabledBringIntoViewSpec: BringIntoViewSpec = object : BringIntoViewSpec {
        override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
    }

    /** Keeps a focused item [peekPx] clear of both edges, so its neighbour peeks in. */
    fun edgeSafeBringIntoViewSpec(peekPx: Float): BringIntoViewSpec = keepClearSpec(peekPx, peekPx)

    /**
     * Keeps a focused item the given distance clear of the leading and trailing edges. The spec
     * only sees the scroll axis, so the leading edge keeps the larger of [topTolerancePx] and
     * [startTolerancePx], and the trailing edge the larger of [bottomTolerancePx] and [endTolerancePx].
     */
    fun tolerantBringIntoViewSpec(
        topTolerancePx: Float,
        bottomTolerancePx: Float,
        startTolerancePx: Float,
        endTolerancePx: Float,
    ): BringIntoViewSpec =
        keepClearSpec(max(topTolerancePx, startTolerancePx), max(bottomTolerancePx, endTolerancePx))

    private fun keepClearSpec(leadingPx: Float, trailingPx: Float): BringIntoViewSpec =
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                // Negative when the item reaches into the leading margin.
                val leading = offset - leadingPx
                // Positive when the item reaches into the trailing margin.
                val trailing = offset + size - (containerSize - trailingPx)
                return when {
                    leading < 0f -> leading
                    // An item taller than the room between the margins keeps its leading edge in view.
                    trailing > 0f -> minOf(trailing, leading)
                    else -> 0f
                }
            }
        }
}
