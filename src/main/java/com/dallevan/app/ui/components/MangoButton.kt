/*
 * Draws a TV-style button with a leading icon and label and an optional trailing icon. Colours,
 * gradient, shape and sizes are worked out from the style, compact, pill, customColor and dimmed
 * flags. Focus movement, click handling, click sound and the focused border are all passed through
 * to TvFocusSurface.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.arcBrandGradient
import com.dallevan.app.ui.theme.focusBorder
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary

/**
 * When dimmed is set, the alpha of both the content colour and the container colour is multiplied
 * by this factor.
 */
private const val DIMMED_ALPHA = 0.45f

@Composable
fun MangoButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: MangoButtonStyle = MangoButtonStyle.GLASS,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    focusBorderColor: Color = focusBorder,
    pill: Boolean = false,
    trailingIcon: ImageVector? = null,
    customColor: Color? = null,
    clickSound: ClickSound = ClickSound.DEFAULT,
    dimmed: Boolean = false,
    /** Stretches the button to the full width offered. */
    fullWidth: Boolean = false,
    /** Replaces the style's text and icon colour. */
    contentColor: Color? = null,
    /** Shows the focus ring even while the button is not focused. */
    ringOverride: Boolean = false,
) {
    // A factor of 1 leaves every alpha unchanged, so undimmed buttons keep their resolved colours
    // exactly.
    val dimFactor = if (dimmed) DIMMED_ALPHA else 1f
    // The content colour is chosen in this order: an explicit contentColor, then black whenever
    // customColor is set, then the style's default.
    val rawContentColor = contentColor ?: customColor?.let { Color.Black } ?: when (style) {
        MangoButtonStyle.FILLED -> mangoBackground
        MangoButtonStyle.LIGHT -> Color.Black
        MangoButtonStyle.GLASS -> textPrimary
    }
    // This shadows the parameter. The existing alpha is multiplied rather than replaced, so
    // translucent colours stay proportionally translucent. For example, an opaque colour dimmed
    // becomes alpha 0.45.
    val contentColor = rawContentColor.copy(alpha = rawContentColor.alpha * dimFactor)
    val horizontalPadding = if (compact) 16.dp else 26.dp
    val iconSize = if (compact) 16.dp else 22.dp
    val iconSpacing = if (compact) 6.dp else 10.dp
    val buttonHeight = if (compact) 40.dp else 52.dp

    // LIGHT buttons are always pill-shaped, whatever the pill flag says. RoundedCornerShape(50)
    // uses 50 percent corners, which fully rounds both ends.
    val buttonShape = if (pill || style == MangoButtonStyle.LIGHT) {
        RoundedCornerShape(50)
    } else {
        RoundedCornerShape(MangoDimens.buttonCornerRadius)
    }

    val buttonTextStyle = if (compact) {
        MaterialTheme.typography.labelMedium
    } else {
        MaterialTheme.typography.labelLarge
    }

    // The forced ring uses the same width-independent colour and shape as the focusedBorderColor
    // passed to the surface, so ringOverride looks like the real focus ring.
    val buttonModifier = modifier.height(buttonHeight)
        .let { if (fullWidth) it.fillMaxWidth() else it }
        .let { if (ringOverride) it.border(2.dp, focusBorderColor, buttonShape) else it }

    // A gradient is used only for FILLED without a customColor. In that case the container colour
    // below is transparent, so the gradient shows through.
    val resolvedBrush = when {
        customColor != null -> null
        style == MangoButtonStyle.FILLED -> arcBrandGradient
        else -> null
    }
    // customColor takes priority over every style.
    val rawContainerColor = when {
        customColor != null -> customColor
        style == MangoButtonStyle.FILLED -> Color.Transparent
        style == MangoButtonStyle.LIGHT -> Color.White
        else -> Color.White.copy(alpha = 0.12f)
    }
    // For example, a dimmed GLASS button gets a container alpha of 0.12 × 0.45 = 0.054.
    val resolvedContainerColor = rawContainerColor.copy(alpha = rawContainerColor.alpha * dimFactor)

    TvFocusSurface(
        onClick = onClick,
        modifier = buttonModifier,
        containerColor = resolvedContainerColor,
        gradient = resolvedBrush,
        shape = buttonShape,
        focusRequester = focusRequester,
        upFocusRequester = upFocusRequester,
        downFocusRequester = downFocusRequester,
        leftFocusRequester = leftFocusRequester,
        enabled = enabled,
        clickSound = clickSound,
        focusedBorderColor = focusBorderColor
    ) {
        // With a trailing icon, the row fills the button's width so SpaceBetween can push that
        // icon to the far edge. Without one, the row keeps its content width.
        val rowModifier = if (trailingIcon != null) {
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
        } else {
            Modifier
                .fillMaxHeight()
        }.padding(horizontal = horizontalPadding)

        Row(
            modifier = rowModifier,
            horizontalArrangement = if (trailingIcon != null) Arrangement.SpaceBetween else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner Row keeps the icon and label together as one group, so SpaceBetween
            // separates only this group from the trailing icon.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.height(iconSize),
                    tint = contentColor
                )
                Spacer(Modifier.width(iconSpacing))
                Text(
                    text = text,
                    color = contentColor,
                    style = buttonTextStyle,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The trailing icon shares the leading icon's height and tint, so it dims along with
            // the label.
            if (trailingIcon != null) {
                Icon(
                    imageVector = trailingIcon,
                    contentDescription = null,
                    modifier = Modifier.height(iconSize),
                    tint = contentColor
                )
            }
        }
    }
}
