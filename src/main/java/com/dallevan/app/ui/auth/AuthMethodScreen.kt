package com.dallevan.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary

/**
 * Lets the user pick how to authenticate.
 *
 * Two options:
 *  - "Scan a QR Code" — the filled primary button, focused on entry.
 *  - "Type on My Remote" — offered alongside it for users who enter their details with the remote.
 */
@Composable
fun AuthMethodScreen(
    intent: String,          // "register" shows the create-account headline, anything else the sign-in one
    onScanQr: () -> Unit,    // called when "Scan a QR Code" is chosen
    onUseRemote: () -> Unit, // called when "Type on My Remote" is chosen
) {
    // The match is exact and case-sensitive: "Register", an empty string or any other value falls
    // back to the sign-in headline.
    val headline = if (intent == "register") "How would you like to create your account?" else "How would you like to sign in?"

    // Remembered so the same requesters survive recomposition; the focus links between the two
    // buttons depend on both staying stable.
    val scanRequester = remember { FocusRequester() }
    val remoteRequester = remember { FocusRequester() }

    // Focus the primary button on entry.
    LaunchedEffect(Unit) { runCatching { scanRequester.requestFocus() } }

    // Centres the column both vertically and horizontally over the themed background.
    Box(Modifier.fillMaxSize().background(mangoBackground), contentAlignment = Alignment.Center) {
        // Capped at 420dp so the buttons don't stretch across a wide screen; on narrower screens
        // they take the full width.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(headline, color = textPrimary, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(32.dp))

            // Pressing down here moves focus to the remote button; together with the up link
            // below, D-pad focus moves both ways.
            MangoButton(
                text = "Scan a QR Code",
                icon = Icons.Default.QrCode2,
                onClick = onScanQr,
                modifier = Modifier.fillMaxWidth(),
                style = MangoButtonStyle.FILLED,
                focusRequester = scanRequester,
                downFocusRequester = remoteRequester,
            )
            Spacer(Modifier.height(16.dp))
            MangoButton(
                text = "Type on My Remote",
                icon = Icons.Default.Edit,
                onClick = onUseRemote,
                modifier = Modifier.fillMaxWidth(),
                style = MangoButtonStyle.GLASS,
                focusRequester = remoteRequester,
                upFocusRequester = scanRequester,
            )
        }
    }
}
