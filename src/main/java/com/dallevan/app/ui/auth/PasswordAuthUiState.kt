/*
 * Lists the password auth screen's states, and only the error state carries data: its message.
 */
package com.dallevan.app.ui.auth

sealed interface PasswordAuthUiState {
    data object Idle : PasswordAuthUiState
    data object Loading : PasswordAuthUiState
    data object MigrationChoice : PasswordAuthUiState
    data class Error(val message: String) : PasswordAuthUiState
}
