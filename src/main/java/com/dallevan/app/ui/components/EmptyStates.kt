/*
 * Provides three layouts for screens with nothing to show or a failure. EmptyState draws a centred
 * icon, title and message column. HomeEmptyState centres that column on the screen and adds an
 * Open Settings button under it. FullScreenErrorState builds its own icon, message and button
 * column, and asks focus for Try Again once when it first enters composition.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.ErrorCoral
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary

/** A centred icon, title and message for a list or screen with nothing to show. */
@Composable
fun EmptyState(icon: ImageVector, title: String, message: String, modifier: Modifier = Modifier) {
    // The padding is applied after the caller's modifier, so it sits inside whatever size the
    // caller gives. Its 48dp at the bottom is also the only gap between the message and any button
    // a caller places underneath.
    Column(
        modifier = modifier.padding(vertical = 48.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so the title and message carry all the meaning.
        Icon(icon, contentDescription = null, tint = TextTertiary, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(16.dp))
        // The title has no width cap and centres across the column; only the message below is
        // capped.
        Text(title, color = TextPrimary, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // The message is capped at 560dp, so long text wraps into centred lines instead of running
        // across a wide screen.
        Text(
            message,
            color = TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 560.dp),
        )
    }
}

/**
 * Home with no rows: points the user at Settings to install an add-on. Up from the button goes
 * to [firstFocusRequester], the first top-nav item.
 */
@Composable
fun HomeEmptyState(
    onOpenSettings: () -> Unit,
    emptyActionFocusRequester: FocusRequester,
    firstFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // The Box centres the whole group on the screen, and the Column centres the button under the
    // empty-state text.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // No Spacer follows, because EmptyState's own 48dp bottom padding separates the
            // message from the button.
            EmptyState(
                icon = Icons.Filled.Extension,
                title = "Nothing to show yet",
                message = "Add an add-on in Settings to fill Home with catalogs.",
            )
            // The caller owns emptyActionFocusRequester, so it can move focus onto this button,
            // for example when Home turns out to have no rows.
            MangoButton(
                text = "Open Settings",
                icon = Icons.Filled.Settings,
                onClick = onOpenSettings,
                style = MangoButtonStyle.FILLED,
                focusRequester = emptyActionFocusRequester,
                upFocusRequester = firstFocusRequester,
            )
        }
    }
}

/**
 * A whole-screen error: the [message], a Try Again button that takes focus, and, when
 * [onChooseDifferentSource] is given, a second button labelled [chooseSourceLabel].
 */
@Composable
fun FullScreenErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    chooseSourceLabel: String = "Choose a Different Source",
    onChooseDifferentSource: (() -> Unit)? = null,
) {
    // It is remembered, so the same requester survives recompositions and stays attached to the
    // Try Again button.
    val retryFocus = remember { FocusRequester() }
    // requestFocus throws while the button is not attached yet; focus then stays where it was.
    LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
    // The error layout fills its area and centres one column holding the icon, message and
    // buttons.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = ErrorCoral, modifier = Modifier.size(56.dp))
            Spacer(Modifier.height(16.dp))
            Text(
                message,
                color = TextPrimary,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 560.dp),
            )
            Spacer(Modifier.height(24.dp))
            // The buttons are spaced 16dp apart, and the Row centres under the message. With no
            // second button, Try Again sits alone in the centre.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                MangoButton(
                    text = "Try Again",
                    icon = Icons.Filled.Refresh,
                    onClick = onRetry,
                    style = MangoButtonStyle.FILLED,
                    focusRequester = retryFocus,
                )
                // chooseSourceLabel is only read here, so a label passed without a callback is
                // never shown.
                if (onChooseDifferentSource != null) {
                    MangoButton(
                        text = chooseSourceLabel,
                        icon = Icons.Filled.SwapHoriz,
                        onClick = onChooseDifferentSource,
                    )
                }
            }
        }
    }
}
