/*
 * Wraps one icon in a circular TvFocusSurface, passing the click, focus-change callback and the
 * four direction requesters straight through. Its own flags become the surface's settings:
 * useSurfaceBackground picks the resting fill, selected picks the focused fill, and showGlow,
 * borderColor and clickSound are handed over as they are. compact only changes the padding around
 * the icon.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.focusBorder
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary

/**
 * Circular icon button built on TvFocusSurface. Passing selected = false keeps the fill
 * transparent, so only the border marks focus. Any direction requester left null is passed on as
 * null.
 */
@Composable
fun HeroIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    rightFocusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    compact: Boolean = false,
    selected: Boolean = true,
    borderColor: Color = focusBorder,
    clickSound: ClickSound = ClickSound.DEFAULT,
    tint: Color = textPrimary,
    showGlow: Boolean = true,
    /** Fills the unfocused circle with the surface colour instead of leaving it transparent. */
    useSurfaceBackground: Boolean = false,
) {
    // The resting fill depends only on useSurfaceBackground, and the focused fill depends only on
    // selected. So with useSurfaceBackground true and selected false, the circle is mangoSurface
    // at rest and transparent when focused.
    TvFocusSurface(
        onClick = onClick,
        modifier = modifier,
        shape = CircleShape,
        focusRequester = focusRequester,
        rightFocusRequester = rightFocusRequester,
        leftFocusRequester = leftFocusRequester,
        upFocusRequester = upFocusRequester,
        downFocusRequester = downFocusRequester,
        onFocusChanged = onFocusChanged,
        containerColor = if (useSurfaceBackground) mangoSurface else Color.Transparent,
        focusedContainerColor = if (selected) Color.White.copy(alpha = 0.12f) else Color.Transparent,
        focusedBorderColor = borderColor,
        glow = showGlow,
        clickSound = clickSound,
    ) {
        // The padding is 10 dp per side when compact and 14 dp otherwise, so compact content is 8
        // dp narrower overall.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.padding(if (compact) 10.dp else 14.dp),
            tint = tint,
        )
    }
}
