/*
 * Runs password sign-in or registration through the container's auth repository and exposes the
 * outcome as three state flows for the screen. submit checks the input, shows Loading, calls
 * register or login according to the current mode, then reports an error, asks for the first-sync
 * choice, or sets authenticated. The choice handlers show Loading, run the first sync and then set
 * authenticated. The starting mode is read once from the saved state's intent argument.
 */
package com.dallevan.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Email and password sign-in or account creation against the backend, then the first-sync
 * choice when one is owed. The route's intent picks the starting [mode].
 */
class PasswordAuthViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container

    /**
     * Only the exact string register starts in Register; a missing or any other intent starts in
     * Login.
     */
    private val _mode = MutableStateFlow<PasswordAuthMode>(
        if (savedStateHandle.get<String>("intent") == "register") PasswordAuthMode.Register else PasswordAuthMode.Login,
    )
    val mode: StateFlow<PasswordAuthMode> = _mode.asStateFlow()

    private val _uiState = MutableStateFlow<PasswordAuthUiState>(PasswordAuthUiState.Idle)
    val uiState: StateFlow<PasswordAuthUiState> = _uiState.asStateFlow()

    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    fun toggleMode() {
        _mode.value = if (_mode.value == PasswordAuthMode.Login) PasswordAuthMode.Register else PasswordAuthMode.Login
        _uiState.value = PasswordAuthUiState.Idle
    }

    fun submit(email: String, password: String) {
        // The email needs some non-whitespace text, while the password only has to be non-empty,
        // so a password of spaces still goes to the backend.
        if (email.isBlank() || password.isEmpty()) {
            _uiState.value = PasswordAuthUiState.Error("Enter your email and password.")
            return
        }
        viewModelScope.launch {
            _uiState.value = PasswordAuthUiState.Loading
            val auth = container.authRepository
            val result = if (_mode.value == PasswordAuthMode.Register) auth.register(email, password) else auth.login(email, password)
            val error = result.exceptionOrNull()
            // An error is checked first, so the migration check runs only after a successful call;
            // a failed check reads as no choice needed and the user is signed straight in.
            _uiState.value = when {
                error != null -> PasswordAuthUiState.Error(messageFor(error))
                container.needsMigrationChoice() -> PasswordAuthUiState.MigrationChoice
                else -> PasswordAuthUiState.Idle.also { _authenticated.value = true }
            }
        }
    }

    fun onSyncChosen() = finishFirstSync(keepLocal = true)

    fun onStartFreshChosen() = finishFirstSync(keepLocal = false)

    /**
     * firstSync catches its own failures, so authenticated is set whether or not the sync
     * succeeded.
     */
    private fun finishFirstSync(keepLocal: Boolean) {
        viewModelScope.launch {
            _uiState.value = PasswordAuthUiState.Loading
            container.firstSync(keepLocal)
            _authenticated.value = true
        }
    }

    /**
     * Anything that is not an ApiException maps to null and reads as an unreachable server; an
     * ApiException with code 409 reads as an existing account, while, for example, 500 falls to
     * the generic message carrying the exception's text.
     */
    private fun messageFor(error: Throwable): String = when ((error as? ApiException)?.code) {
        null -> "Can't reach the server. Check your connection and try again."
        401 -> "Wrong email or password."
        409 -> "An account with this email already exists."
        400 -> "Check your email, and use a password of at least 8 characters."
        else -> "Something went wrong (${error.message}). Try again."
    }
}
