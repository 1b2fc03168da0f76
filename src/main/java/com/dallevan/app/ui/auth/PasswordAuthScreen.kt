/*
 * Renders the email and password form for either signing in or creating an account, driven by
 * three flows from PasswordAuthViewModel. The UI state picks between a spinner, the first-sync
 * prompt and the form; the mode flips the heading and button labels; and the authenticated flag
 * fires onAuthenticated. The typed text lives in this composable and reaches the view model only
 * when the submit button is pressed. An effect moves focus each time the UI state changes, so the
 * remote lands on the right control in each phase.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.errorCoral
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary

/** Sign in or create an account by typing an email and password with the remote. */
@Composable
fun PasswordAuthScreen(
    onAuthenticated: () -> Unit,
    model: PasswordAuthViewModel = viewModel(),
) {
    // Collected with the lifecycle, so updates stop while the screen is below started and resume
    // with the latest value.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val mode by model.mode.collectAsStateWithLifecycle()
    val authenticated by model.authenticated.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed email and password across configuration changes; both start
    // empty.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val emailRequester = remember { FocusRequester() }
    val syncFocusRequester = remember { FocusRequester() }
    val startFreshFocusRequester = remember { FocusRequester() }
    // Recomputed from mode on every recomposition, so a toggle in the view model relabels the
    // heading and both buttons at once.
    val register = mode == PasswordAuthMode.Register

    // Keyed on the flag, so it runs again only when the value changes; the first run with false
    // does nothing, and the switch to true calls onAuthenticated once.
    LaunchedEffect(authenticated) { if (authenticated) onAuthenticated() }
    // Reruns on every UI state change. MigrationChoice focuses the prompt's sync button, Loading
    // moves nothing since the spinner has no focusable control, and Idle or Error put focus back
    // on the email field. runCatching covers a requester not yet attached, where requestFocus
    // throws.
    LaunchedEffect(uiState) {
        runCatching {
            when (uiState) {
                PasswordAuthUiState.MigrationChoice -> syncFocusRequester.requestFocus()
                PasswordAuthUiState.Loading -> Unit
                else -> emailRequester.requestFocus()
            }
        }
    }

    Box(Modifier.fillMaxSize().background(mangoBackground), contentAlignment = Alignment.Center) {
        // The state is bound to a local so the Error branch below can smart-cast it and read its
        // message.
        when (val state = uiState) {
            PasswordAuthUiState.Loading -> CircularProgressIndicator(color = arcAccent)
            // Both choices go to the view model, which shows Loading, runs the first sync and then
            // sets authenticated, which the effect above turns into onAuthenticated.
            PasswordAuthUiState.MigrationChoice -> MigrationChoicePrompt(
                onSync = { model.onSyncChosen() },
                onStartFresh = { model.onStartFreshChosen() },
                syncFocusRequester = syncFocusRequester,
                startFreshFocusRequester = startFreshFocusRequester,
            )
            else -> Column(Modifier.widthIn(max = 420.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (register) "Create your account" else "Sign in with your email",
                    color = textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(24.dp))
                // Only the email field carries a focus requester, so every return to the form
                // starts typing at the email.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(emailRequester),
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Spacer(Modifier.height(12.dp))
                // Masked on screen by PasswordVisualTransformation and offered the password
                // keyboard; the field holds the text as typed.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Only Error adds a message; Idle shows the same form without one.
                if (state is PasswordAuthUiState.Error) {
                    Spacer(Modifier.height(12.dp))
                    Text(state.message, color = errorCoral, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(24.dp))
                // Hands over the current field values; the view model turns a blank email or empty
                // password into an Error without calling the backend.
                MangoButton(
                    text = if (register) "Create Account" else "Sign In",
                    icon = Icons.Default.Login,
                    onClick = { model.submit(email, password) },
                    modifier = Modifier.fillMaxWidth(),
                    style = MangoButtonStyle.FILLED,
                )
                Spacer(Modifier.height(12.dp))
                // Toggling also resets the state to Idle, so a shown error disappears and, because
                // the state changed, the focus effect moves focus back to the email field.
                MangoButton(
                    text = if (register) "I Already Have an Account" else "Create an Account Instead",
                    icon = Icons.Default.SwapHoriz,
                    onClick = { model.toggleMode() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
