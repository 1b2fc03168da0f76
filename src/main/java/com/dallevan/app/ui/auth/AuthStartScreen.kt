/*
 * Draws the first auth choice: sign in, create an account and, only when the caller passes a guest
 * callback, browse without an account. Each button just invokes the lambda it is given, so the
 * caller decides where each choice leads. The screen keeps no state of its own beyond a focus
 * requester that puts the remote's focus on Sign In when the screen first composes.
 */
package com.dallevan.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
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
import androidx.compose.ui.unit.sp

import com.dallevan.app.ui.components.ArcLogo
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textSecondary

/**
 * The first auth screen: sign in, create an account, or (when [onBrowseAsGuest] is given) look
 * around without an account.
 */
@Composable
fun AuthStartScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onBrowseAsGuest: (() -> Unit)?,
) {
    // Remembered so the same requester survives recomposition; it is attached only to the Sign In
    // button below.
    val loginRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once each time the screen enters composition. requestFocus throws
    // when its requester is not attached to a laid-out node yet, and runCatching swallows that,
    // leaving focus wherever the focus system puts it.
    LaunchedEffect(Unit) { runCatching { loginRequester.requestFocus() } }

    Box(Modifier.fillMaxSize().background(mangoBackground), contentAlignment = Alignment.Center) {
        // The column is capped at 420 dp and centered in the full-screen background, so the
        // buttons, which fill the column's width, never stretch across a wide screen.
        Column(modifier = Modifier.widthIn(max = 420.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ArcLogo(size = 40.sp)
            Spacer(Modifier.height(12.dp))
            Text(
                "Sign in to keep your list, history and profiles on every device.",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))
            // The only FILLED button and the one holding the focus requester, so Sign In is both
            // the emphasized choice and where D-pad navigation starts.
            MangoButton(
                text = "Sign In",
                icon = Icons.Default.Person,
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                style = MangoButtonStyle.FILLED,
                focusRequester = loginRequester,
            )
            Spacer(Modifier.height(16.dp))
            MangoButton(
                text = "Create Account",
                icon = Icons.Default.PersonAdd,
                onClick = onRegister,
                modifier = Modifier.fillMaxWidth(),
            )
            // A null callback drops the guest button and its spacer together, so the column then
            // ends at Create Account with no trailing gap.
            if (onBrowseAsGuest != null) {
                Spacer(Modifier.height(16.dp))
                MangoButton(
                    text = "Browse as Guest",
                    icon = Icons.Default.Explore,
                    onClick = onBrowseAsGuest,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
