/*
 * Draws a fixed "PLUS" label in a rounded box filled with a three-colour horizontal gradient. The
 * caller's modifier is applied first, followed by clipping, background and padding. The single
 * fontSize value sets both the glyph size and the line height.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dallevan.app.ui.theme.ArcBlue
import com.dallevan.app.ui.theme.ArcCyan
import com.dallevan.app.ui.theme.ArcViolet
import com.dallevan.app.ui.theme.mangoBackground

/**
 * Small "PLUS" badge: a cyan→blue→violet gradient ribbon with rounded corners.
 *
 * [fontSize] is supplied by the caller and is also used as the line height.
 */
@Composable
fun PlusBadge(modifier: Modifier = Modifier, fontSize: TextUnit = 8.sp) {
    // With no explicit start or end, the gradient stretches across the badge's drawn width, so
    // cyan sits at the left edge and violet at the right at any badge size.
    val gradient = Brush.horizontalGradient(listOf(ArcCyan, ArcBlue, ArcViolet))
    // Clip comes before background so the gradient has rounded corners. Padding comes after
    // background so the padded margin is coloured too, and any size the caller sets includes that
    // padding.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(gradient)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Setting lineHeight equal to fontSize keeps the text box close to the glyph height. At a
        // font scale of 1, the default 8.sp gives a badge about 10 dp tall once the 1 dp top and
        // bottom padding is added.
        Text(
            text = "PLUS",
            // Dark text on the brightly-coloured gradient.
            color = mangoBackground,
            style = TextStyle(
                fontSize = fontSize,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
                lineHeight = fontSize,
            ),
        )
    }
}
