package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.ui.theme.arcAccent
import kotlinx.coroutines.delay

/**
 * The focusable progress bar of the player. It shows the played share of the media, thickens
 * while focused and takes the focus colour while [seekEnabled] (Left/Right then seek, handled by
 * the player's key root).
 */
@Composable
internal fun PlayerTimeline(
    player: ExoPlayer,
    phase: PlaybackPhase,
    onFocus: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    seekEnabled: Boolean = false,
    requester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
) {
    var fraction by remember { mutableFloatStateOf(0f) }
    var focused by remember { mutableStateOf(false) }
    // Polled like the time labels; restarted on each phase change.
    LaunchedEffect(phase) {
        while (true) {
            val duration = player.duration
            fraction = if (duration > 0L) (player.currentPosition.toFloat() / duration).coerceIn(0f, 1f) else 0f
            delay(500L)
        }
    }
    val barHeight = if (focused) 6.dp else 4.dp
    Box(
        modifier = modifier
            .height(24.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .focusProperties { if (upRequester != null) up = upRequester }
            .onFocusChanged {
                focused = it.isFocused
                onFocus(it.isFocused)
            }
            .focusable(),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(barHeight).background(Color.White.copy(alpha = 0.3f), RoundedCornerShape(3.dp)))
        Box(
            Modifier.fillMaxWidth(fraction).height(barHeight)
                .background(if (seekEnabled) arcAccent else Color.White, RoundedCornerShape(3.dp)),
        )
    }
}
