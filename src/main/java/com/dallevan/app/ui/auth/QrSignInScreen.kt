/*
 * Renders the device sign-in flow by collecting three flows from QrSignInViewModel and picking one
 * of four layouts from the current QrUiState. The authenticated flag drives navigation through its
 * own effect, while uiState drives both the layout and initial focus for the migration prompt. Two
 * FocusRequesters are created here and passed into MigrationChoicePrompt, so the screen can focus
 * the sync button and the prompt can link the two buttons for D-pad movement. Retries and
 * migration choices are forwarded straight back to the view model; the only state kept here is the
 * pair of focus requesters.
 */
package com.dallevan.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.QrCodeImage
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary

/**
 * QR sign-in / registration screen. Shows a QR code and link for the activation URL while
 * [QrSignInViewModel] waits for the device to be authenticated, handles the migration-choice
 * decision, then signals completion via [onAuthenticated].
 *
 * The `register` intent only changes the heading; the activation URL, QR code and polling
 * are the same for either intent.
 */
@Composable
fun QrSignInScreen(
    onAuthenticated: () -> Unit,
    model: QrSignInViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so a value emitted in the background
    // shows up as the latest value on return rather than being replayed.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val pollingDegraded by model.pollingDegraded.collectAsStateWithLifecycle()
    val authenticated by model.authenticated.collectAsStateWithLifecycle()

    // remember keeps the same requester across recompositions; a fresh instance each time would no
    // longer be the one attached to the button, and requestFocus would target nothing.
    val syncFocusRequester = remember { FocusRequester() }
    val startFreshFocusRequester = remember { FocusRequester() }

    // Keyed on the flag, so the effect restarts on each change and the callback fires when the
    // value becomes true, including on first composition if it is already true.
    LaunchedEffect(authenticated) {
        if (authenticated) onAuthenticated()
    }

    // Give the sync button initial focus once the migration choice appears, so D-pad users
    // start with a focused control.
    LaunchedEffect(uiState) {
        if (uiState is QrUiState.MigrationChoice) {
            // requestFocus throws if the requester is not attached to a focusable node;
            // runCatching turns that into a no-op that leaves focus unset instead of crashing the
            // screen.
            runCatching { syncFocusRequester.requestFocus() }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(mangoBackground),
        contentAlignment = Alignment.Center
    ) {
        // Copying the delegated property into a local gives a stable value, which is what lets
        // each branch smart-cast to its subtype and read fields such as message or activationUrl.
        when (val state = uiState) {
            is QrUiState.Loading -> {
                CircularProgressIndicator(color = arcAccent)
            }

            is QrUiState.Error -> {
                // Retry starts a whole new QR session rather than resuming the failed one.
                FullScreenErrorState(
                    message = state.message,
                    onRetry = { model.startNewQrSession() }
                )
            }

            is QrUiState.MigrationChoice -> {
                MigrationChoicePrompt(
                    onSync = { model.onSyncChosen() },
                    onStartFresh = { model.onStartFreshChosen() },
                    syncFocusRequester = syncFocusRequester,
                    startFreshFocusRequester = startFreshFocusRequester,
                )
            }

            is QrUiState.Ready -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only the exact string "register" picks the create-account heading; any other
                    // value shows the sign-in heading.
                    Text(
                        text = if (model.intent == "register") {
                            "Scan to create your account"
                        } else {
                            "Scan to sign in"
                        },
                        color = textPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // The same activationUrl is both encoded in the QR code and printed as text
                    // below, so a user without a camera can type the link.
                    QrCodeImage(
                        content = state.activationUrl,
                        modifier = Modifier.size(280.dp)
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = state.activationUrl,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Scan with your phone, or open this link. This code refreshes " +
                            "automatically if it expires.",
                        color = textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 48.dp)
                    )

                    // The degraded notice is only checked in the Ready branch; while loading, in
                    // error or during the migration choice the flag has no visible effect.
                    if (pollingDegraded) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // contentDescription is null because the adjacent text already carries
                            // the message, so screen readers do not announce the icon separately.
                            Icon(
                                imageVector = Icons.Filled.WifiOff,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = textTertiary
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Can't reach the server right now — still trying…",
                                color = textTertiary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The first-sync choice after a sign-in: add this device's data to the account, or start fresh. */
@Composable
internal fun MigrationChoicePrompt(
    onSync: () -> Unit,
    onStartFresh: () -> Unit,
    syncFocusRequester: FocusRequester,
    startFreshFocusRequester: FocusRequester,
) {
    // The 520dp cap bounds the Column, and the fillMaxWidth buttons below fill only that bounded
    // width rather than the whole screen.
    Column(
        modifier = Modifier.widthIn(max = 520.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Sync existing Arc TV data to your account?",
            color = textPrimary,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "This device has watchlist, addon, and viewing data that isn't in " +
                "this account yet. You can add it to your account, or leave it " +
                "behind and start fresh with what's already in the cloud.",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        // With `upFocusRequester` on this button and `downFocusRequester` on the other, both D-pad
        // directions lead to the other button, so focus can't leave the pair.
        MangoButton(
            text = "Sync This Device's Data",
            icon = Icons.Filled.Check,
            onClick = onSync,
            modifier = Modifier.fillMaxWidth(),
            style = MangoButtonStyle.FILLED,
            focusRequester = syncFocusRequester,
            upFocusRequester = startFreshFocusRequester
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Its focusRequester is the target of the sync button's upFocusRequester, and its
        // downFocusRequester points back to the sync button, closing the two-button focus loop.
        MangoButton(
            text = "Start Fresh",
            icon = Icons.Filled.Refresh,
            onClick = onStartFresh,
            modifier = Modifier.fillMaxWidth(),
            style = MangoButtonStyle.GLASS,
            focusRequester = startFreshFocusRequester,
            downFocusRequester = syncFocusRequester
        )
    }
}
