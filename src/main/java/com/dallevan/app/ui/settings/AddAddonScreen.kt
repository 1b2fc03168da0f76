/*
 * Screen and ViewModel for installing an add-on from its manifest address. The screen keeps the
 * typed text, shows the message of an Error state, and for a guest replaces Install with Sign In.
 * install() checks the address with OkHttp's parser, then moves the state from Idle to Installing
 * and finally to Installed or Error. The screen watches for Installed and calls onBack, so a
 * successful install always leaves the screen.
 */
package com.dallevan.app.ui.settings

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Login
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.errorCoral
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Installs an add-on from the address of its manifest, typed with the remote. A guest is asked to
 * sign in first ([onSignIn]), since add-ons are kept with the account; [onBack] leaves, also once
 * the add-on is installed.
 */
@Composable
fun AddAddonScreen(
    onSignIn: () -> Unit,
    onBack: () -> Unit,
    model: AddAddonViewModel = viewModel(),
) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val isGuest by model.isGuest.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed address across configuration changes and saved-state
    // restoration.
    var url by rememberSaveable { mutableStateOf("") }
    val fieldRequester = remember { FocusRequester() }

    // Keyed on the state, so it runs on each change and leaves only once the install reaches
    // Installed.
    LaunchedEffect(uiState) { if (uiState == AddAddonUiState.Installed) onBack() }
    // Focuses the field once on entry. runCatching absorbs the exception if the field isn't
    // attached yet.
    LaunchedEffect(Unit) { runCatching { fieldRequester.requestFocus() } }

    Box(Modifier.fillMaxSize().background(mangoBackground), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 560.dp)) {
            Text("Add an add-on", color = textPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "Type the address of the add-on's manifest. It usually ends in manifest.json.",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth().focusRequester(fieldRequester),
                label = { Text("Add-on URL") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            (uiState as? AddAddonUiState.Error)?.let { error ->
                Spacer(Modifier.height(12.dp))
                // Only the Error state shows text here. Installing and Installed show nothing in
                // this place.
                Text(error.message, color = errorCoral, style = MaterialTheme.typography.bodyMedium)
            }
            if (isGuest) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Sign in first: your add-ons are kept with your account.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (isGuest) {
                    // A guest sees Sign In instead of Install, so install() can't be started from
                    // this screen without an account.
                    MangoButton(text = "Sign In", icon = Icons.Filled.Login, onClick = onSignIn, style = MangoButtonStyle.FILLED)
                } else {
                    // Disabled while installing, and the label changes, so the button shows
                    // progress and a second install can't start from it.
                    MangoButton(
                        text = if (uiState == AddAddonUiState.Installing) "Installing…" else "Install",
                        icon = Icons.Filled.Add,
                        onClick = { model.install(url) },
                        style = MangoButtonStyle.FILLED,
                        enabled = uiState != AddAddonUiState.Installing,
                    )
                }
                MangoButton(text = "Cancel", icon = Icons.Filled.ArrowBack, onClick = onBack)
            }
        }
    }
}

/**
 * Idle at the start, Installing during the request, Installed after success (which leaves the
 * screen), and Error with the text to show.
 */
sealed interface AddAddonUiState {
    data object Idle : AddAddonUiState
    data object Installing : AddAddonUiState
    data object Installed : AddAddonUiState
    data class Error(val message: String) : AddAddonUiState
}

/** Checks the typed address, then installs the add-on it serves (its manifest fetched first). */
class AddAddonViewModel(app: Application) : AndroidViewModel(app) {
    private val container = (app as DalleVanApplication).container

    /**
     * Read straight from the guest gate, so the screen updates as soon as the account state
     * changes.
     */
    val isGuest: StateFlow<Boolean> = container.guestGate.isGuest

    private val _uiState = MutableStateFlow<AddAddonUiState>(AddAddonUiState.Idle)
    val uiState: StateFlow<AddAddonUiState> = _uiState.asStateFlow()

    fun install(url: String) {
        val manifestUrl = url.trim()
        if (manifestUrl.toHttpUrlOrNull() == null) {
            _uiState.value = AddAddonUiState.Error("That isn't a web address. It starts with http:// or https://.")
            return
        }
        // Ignores a second call while an install is running.
        if (_uiState.value == AddAddonUiState.Installing) return
        _uiState.value = AddAddonUiState.Installing
        viewModelScope.launch {
            // The whole try/catch is one expression, so every outcome ends up as the new state.
            _uiState.value = try {
                container.addonRepository.install(manifestUrl)
                AddAddonUiState.Installed
            } catch (e: CancellationException) {
                // Rethrown so a cleared ViewModel cancels quietly instead of showing an error.
                throw e
            } catch (e: IOException) {
                // An IOException means the address couldn't be reached, as opposed to reaching it
                // and getting a bad answer.
                AddAddonUiState.Error("Couldn't reach that address. Check it and your connection, then try again.")
            } catch (e: Exception) {
                // An HTTP error or an answer that isn't a manifest.
                AddAddonUiState.Error("That address doesn't serve an add-on.")
            }
        }
    }
}
