/*
 * Draws a dimmed full-screen panel with a fixed heading, the caller's error message and a row of
 * buttons. The composable holds no state and each button only forwards its click to the matching
 * callback. The caller decides whether the optional button appears by passing null or a lambda for
 * onOtherPlayers, and the focus requester reaches only that button.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.ClickSound
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * Full-screen overlay shown when playback fails for a source.
 *
 * Buttons:
 *  - Try Again     : calls [onTryAgain]
 *  - Change Source : calls [onChangeSource]
 *  - Other Players : (optional) shown only when [onOtherPlayers] is given; takes [requester]
 *  - Back          : calls [onBack]
 */
@Composable
fun PlaybackErrorOverlay(
    message: String,
    onTryAgain: () -> Unit,
    onChangeSource: () -> Unit,
    onOtherPlayers: (() -> Unit)?,
    requester: FocusRequester? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The black backdrop at 85% alpha lets the frozen video frame show faintly behind the panel,
    // and the content is centered both ways.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        // The column stacks heading, message and button row top to bottom and centers each
        // horizontally, so the narrower texts line up over the middle of the wider button row.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Unable to play this source",
                color = textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            // The 48dp side padding with centered alignment makes a long message wrap well inside
            // the screen edges. An empty message still adds its 16dp of vertical padding.
            Text(
                message,
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 48.dp, vertical = 8.dp),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // Buttons run left to right in a fixed order with a 12dp spacer before every button
            // after the first. Three buttons give two gaps and four give three.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                MangoButton(
                    text = "Try Again",
                    icon = Icons.Filled.Refresh,
                    onClick = onTryAgain,
                    style = MangoButtonStyle.GLASS,
                    contentColor = Color.White,
                )
                Spacer(Modifier.width(12.dp))
                MangoButton(
                    text = "Change Source",
                    icon = Icons.Filled.SwapHoriz,
                    onClick = onChangeSource,
                    style = MangoButtonStyle.GLASS,
                    contentColor = Color.White,
                )
                // The spacer sits inside the null check so that hiding the button leaves no
                // doubled 24dp gap. Only this button receives requester, so with onOtherPlayers
                // null a given requester is attached to no button here.
                if (onOtherPlayers != null) {
                    Spacer(Modifier.width(12.dp))
                    MangoButton(
                        text = "Other Players",
                        icon = Icons.Filled.OpenInNew,
                        onClick = onOtherPlayers,
                        style = MangoButtonStyle.GLASS,
                        focusRequester = requester,
                        contentColor = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // Only Back passes a clickSound, choosing ClickSound.BACK. The other buttons use
                // whatever MangoButton plays by default.
                MangoButton(
                    text = "Back",
                    icon = Icons.Filled.ArrowBack,
                    onClick = onBack,
                    style = MangoButtonStyle.GLASS,
                    contentColor = Color.White,
                    clickSound = ClickSound.BACK,
                )
            }
        }
    }
}
