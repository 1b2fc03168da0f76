/*
 * Wraps the app's content with an update prompt. The content is drawn first. A full-screen dialog
 * then goes over it, but only while the state reports a newer version and the prompt is neither
 * hidden by the caller nor dismissed. Back and Not now both call dismiss, which sets dismissed, so
 * the next composition returns before the dialog. When the dialog opens, its one button takes
 * focus so the remote's keys land in it.
 */
package com.dallevan.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.mangoBackgroundElevated
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * Shows [content], and over it a prompt when the backend has a newer version than the installed
 * one, unless [hidden] or dismissed. Back or the button dismiss it.
 */
@Composable
fun UpdatePromptHost(
    viewModel: UpdateViewModel,
    hidden: Boolean,
    content: @Composable () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The content is called before the early return, so it stays composed whether the prompt shows
    // or not.
    content()
    // While latestVersion is null, updateAvailable is false. Nothing shows until the backend
    // answers, and nothing at all if the check failed.
    if (hidden || state.dismissed || !state.updateAvailable) return
    // The requester is remembered after the return, so it exists only while the dialog is in the
    // composition.
    val buttonFocusRequester = remember { FocusRequester() }
    // Only Back or the button closes the prompt, since outside clicks are ignored. With the
    // platform's default width off, the dim layer can cover the whole screen.
    Dialog(
        onDismissRequest = viewModel::dismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Takes focus so the remote's keys reach the prompt; runCatching in case the node isn't attached yet.
        LaunchedEffect(Unit) { runCatching { buttonFocusRequester.requestFocus() } }
        // A black scrim at 60 percent alpha covers the app behind, and the card is centred on it.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            // The card's fixed 420 dp width keeps the message wrapping the same way on every
            // screen.
            Column(
                modifier = Modifier.width(420.dp).background(mangoBackgroundElevated, RoundedCornerShape(20.dp)).padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "Update available", color = textPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(10.dp))
                // latestVersion cannot be null here, because updateAvailable required it to pass
                // the early return.
                Text(
                    text = "Version ${state.latestVersion} is out. This TV has version ${state.installedVersion}.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // The one focus target in the dialog. Its requester is the one the effect above
                // requests.
                MangoButton(
                    text = "Not now",
                    icon = Icons.Filled.Close,
                    onClick = viewModel::dismiss,
                    style = MangoButtonStyle.GLASS,
                    focusRequester = buttonFocusRequester,
                    fullWidth = true,
                    contentColor = textPrimary,
                )
            }
        }
    }
}
