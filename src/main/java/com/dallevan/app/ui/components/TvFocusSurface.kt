package com.dallevan.app.ui.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.audio.LocalUiSoundPlayer
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.focusBorder
import com.dallevan.app.ui.theme.textPrimary

/**
 * The focusable, D-pad-driven surface every control is drawn on.
 *
 * On focus it scales to [focusedScale], fades in a [focusedBorderWidth] border in
 * [focusedBorderColor] (0.dp = none) with a soft glow of the same colour when [glow], and moves
 * its fill from [containerColor] to [focusedContainerColor] (null = no change); [gradient] is
 * painted over the fill. All of it follows one focus progress driven by [animationSpec].
 *
 * CENTER/ENTER released clicks, playing [clickSound] through LocalUiSoundPlayer. Held until key
 * repeat starts it long-clicks instead; the release that ends a long press then hands this
 * surface's focus requester to [onLongClickReleased] (the card actions menu keeps it to restore
 * focus) and clicks nothing. The neighbour requesters override D-pad moves; null leaves the
 * default focus search.
 */
@Composable
fun TvFocusSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    onLongClickReleased: ((FocusRequester) -> Unit)? = null,
    clickSound: ClickSound = ClickSound.DEFAULT,
    shape: Shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
    focusedScale: Float = 1.05f,
    focusedBorderWidth: Dp = 2.dp,
    containerColor: Color = Color.Transparent,
    focusedContainerColor: Color? = null,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
    rightFocusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    gradient: Brush? = null,
    glow: Boolean = true,
    contentColor: Color = textPrimary,
    onFocusChanged: (Boolean) -> Unit = {},
    focusedBorderColor: Color = focusBorder,
    animationSpec: AnimationSpec<Float> = MangoMotion.focusTween,
    content: @Composable BoxScope.() -> Unit,
) {
    val requester = focusRequester ?: remember { FocusRequester() }
    val sounds = LocalUiSoundPlayer.current
    var focused by remember { mutableStateOf(false) }
    val progress by animateFloatAsState(if (focused) 1f else 0f, animationSpec, label = "tvFocus")
    // Key handling reads the latest callbacks without rebuilding the modifier chain.
    val click by rememberUpdatedState {
        when (clickSound) {
            ClickSound.DEFAULT -> sounds?.playNav()
            ClickSound.BACK -> sounds?.playBack()
            ClickSound.NONE -> Unit
        }
        onClick()
    }
    val longClick by rememberUpdatedState(onLongClick)
    val released by rememberUpdatedState(onLongClickReleased)
    // [0] the centre key went down on this surface, [1] that press has already long-clicked.
    val press = remember { BooleanArray(2) }

    val fill = focusedContainerColor?.let { lerp(containerColor, it, progress) } ?: containerColor
    Box(
        modifier = modifier
            .graphicsLayer {
                val s = 1f + (focusedScale - 1f) * progress
                scaleX = s
                scaleY = s
                if (glow) {
                    this.shape = shape
                    shadowElevation = 14.dp.toPx() * progress
                    ambientShadowColor = focusedBorderColor
                    spotShadowColor = focusedBorderColor
                }
            }
            .focusRequester(requester)
            .focusProperties {
                canFocus = enabled
                upFocusRequester?.let { up = it }
                downFocusRequester?.let { down = it }
                leftFocusRequester?.let { left = it }
                rightFocusRequester?.let { right = it }
            }
            .onFocusChanged {
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    onFocusChanged(it.isFocused)
                }
            }
            .onKeyEvent { event ->
                val centre = event.key == Key.DirectionCenter || event.key == Key.Enter ||
                    event.key == Key.NumPadEnter
                if (!enabled || !centre) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (event.nativeKeyEvent.repeatCount == 0) {
                            press[0] = true
                            press[1] = false
                        } else if (press[0] && !press[1] && longClick != null) {
                            press[1] = true
                            longClick?.invoke()
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A release whose press began elsewhere (focus arrived mid-press) does nothing.
                        if (press[0]) {
                            press[0] = false
                            if (press[1]) released?.invoke(requester) else click()
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(enabled)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { click(); true }
                if (onLongClick != null) {
                    onLongClick {
                        longClick?.invoke()
                        released?.invoke(requester)
                        true
                    }
                }
            }
            .clip(shape)
            .background(fill, shape)
            .let { if (gradient != null) it.background(gradient, shape) else it }
            .let {
                if (focusedBorderWidth > 0.dp) {
                    it.border(focusedBorderWidth, focusedBorderColor.copy(alpha = focusedBorderColor.alpha * progress), shape)
                } else it
            },
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
