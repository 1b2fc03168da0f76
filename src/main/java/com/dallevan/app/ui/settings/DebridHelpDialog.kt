package com.dallevan.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.QrCodeImage
import com.dallevan.app.ui.theme.mangoBackgroundElevated
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary

const val DEBRID_GUIDE_URL = "https://web.streamhelp.example/guides/debrid"

@Composable
fun DebridHelpDialog(onClose: () -> Unit) {
    // The guide URL is fixed, so the printed text is that same address without the scheme.
    ScanWithPhoneDialog(
        message = "Open your phone's camera and point it at the code to read the debrid guide.",
        url = DEBRID_GUIDE_URL,
        shownUrl = "web.streamhelp.example/guides/debrid",
        onClose = onClose,
    )
}

/**
 * Fetches a one-time link to the account password-change page and shows it as a QR code plus a
 * short hint, using the same scan-with-your-phone dialog as the debrid guide. Until the link
 * arrives (or if fetching it fails) a message dialog with a retry button is shown instead.
 */
@Composable
fun ChangePasswordDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // This assumes the application object is a DalleVanApplication; any other class makes the cast
    // throw. remember avoids repeating the lookup on every recomposition.
    val repository = remember { (context.applicationContext as DalleVanApplication).container.authRepository }
    // A null url means either still loading or failed; the failed flag tells the two apart. The
    // failure cause is not shown to the user.
    var url by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed on attempt, so each "Try again" press cancels and restarts the fetch. Clearing url and
    // failed first puts the dialog back into the "Getting your link…" state while the new
    // request runs.
    LaunchedEffect(attempt) {
        url = null
        failed = false
        repository.passwordChangeLink()
            .onSuccess { url = it }
            .onFailure { failed = true }
    }

    // This local copy lets the delegated var be smart-cast to non-null.
    val current = url
    if (current != null) {
        ScanWithPhoneDialog(
            message = "Scan to choose a new password for this account. The link works once, for 15 minutes. " +
                "Changing it signs every device out, this TV included.",
            url = current,
            shownUrl = "Opens web.streamhelp.example",
            onClose = onClose,
        )
    } else {
        // While loading, actionText is null, so no action button exists. onAction can therefore
        // only fire from the error state.
        MessageDialog(
            message = if (failed) "Couldn't get a link right now. Check your connection and try again." else "Getting your link…",
            actionText = if (failed) "Try again" else null,
            onAction = { attempt++ },
            onClose = onClose,
        )
    }
}

/**
 * A small warm-dialog fallback used by [ChangePasswordDialog] when there's no QR code to show yet
 * (loading, or the request failed) - same surface styling as [ScanWithPhoneDialog], just text and
 * buttons instead of a QR code.
 */
@Composable
private fun MessageDialog(
    message: String,
    actionText: String?,
    onAction: () -> Unit,
    onClose: () -> Unit,
) {
    val buttonFocusRequester = remember { FocusRequester() }
    // usePlatformDefaultWidth = false lets the Box cover the whole screen with its own 60% black
    // scrim. Outside clicks are ignored, so only Back or a button closes the dialog.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Keyed on actionText because the shared focus requester moves between the "Try again" and
        // Close buttons as the dialog switches between its loading and error states. Focus is
        // requested again each time it moves.
        LaunchedEffect(actionText) { runCatching { buttonFocusRequester.requestFocus() } }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.width(420.dp).background(mangoBackgroundElevated, RoundedCornerShape(20.dp)).padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "Change password", color = textPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = message,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                // The action button appears only when actionText is set, which is the error state
                // in ChangePasswordDialog.
                if (actionText != null) {
                    MangoButton(
                        text = actionText,
                        icon = Icons.Filled.Refresh,
                        onClick = onAction,
                        style = MangoButtonStyle.FILLED,
                        focusRequester = buttonFocusRequester,
                        fullWidth = true,
                        contentColor = textPrimary,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // The Close button takes the initial focus only when there is no action button.
                MangoButton(
                    text = "Close",
                    icon = Icons.Filled.Close,
                    onClick = onClose,
                    style = MangoButtonStyle.GLASS,
                    focusRequester = if (actionText == null) buttonFocusRequester else null,
                    fullWidth = true,
                    contentColor = textPrimary,
                )
            }
        }
    }
}

/**
 * Shows url encoded as a QR code for a phone to open, with shownUrl printed underneath. shownUrl
 * is display text only and need not equal url. Close is the only focusable control and takes focus
 * on open.
 */
@Composable
fun ScanWithPhoneDialog(message: String, url: String, shownUrl: String, onClose: () -> Unit) {
    val closeFocusRequester = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Moves focus onto the Close button once the dialog opens, so remote keys reach this
        // dialog; runCatching because requesting focus can fail if the node isn't attached yet.
        LaunchedEffect(Unit) { runCatching { closeFocusRequester.requestFocus() } }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.width(420.dp).background(mangoBackgroundElevated, RoundedCornerShape(20.dp)).padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "Scan with your phone", color = textPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = message,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                // The size is fixed at 220dp regardless of url length.
                QrCodeImage(content = url, modifier = Modifier.size(220.dp))
                Spacer(Modifier.height(12.dp))
                Text(text = shownUrl, color = textTertiary, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(18.dp))
                MangoButton(
                    text = "Close",
                    icon = Icons.Filled.Close,
                    onClick = onClose,
                    style = MangoButtonStyle.FILLED,
                    focusRequester = closeFocusRequester,
                    fullWidth = true,
                    contentColor = textPrimary,
                )
            }
        }
    }
}
