/*
 * Two stateless composables draw brief player feedback: a text pill on a translucent black
 * background, and a play or pause icon picked from isPlaying. Both use textPrimary and apply the
 * caller's modifier before their own styling.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.textPrimary

@Composable
fun SeekIndicatorPill(text: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means a 50 percent corner radius, so the pill's short sides are full
    // semicircles. The background comes before padding, so the padded area is filled too.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(50))
            .padding(horizontal = 26.dp, vertical = 14.dp),
    ) {
        Text(
            text = text,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
fun PlayPauseIndicator(isPlaying: Boolean, modifier: Modifier = Modifier) {
    // A null contentDescription means accessibility services skip the icon, and it is always drawn
    // at 56dp.
    Icon(
        imageVector = if (isPlaying) Icons.Filled.PlayArrow else Icons.Filled.Pause,
        contentDescription = null,
        modifier = modifier.size(56.dp),
        tint = textPrimary,
    )
}
