package com.dallevan.app.ui.auth

/** What the QR sign-in screen shows. */
sealed interface QrUiState {
    data object Loading : QrUiState
    data class Error(val message: String) : QrUiState
    /** Signed in; this device holds data the account doesn't have yet. */
    data object MigrationChoice : QrUiState
    data class Ready(val activationUrl: String) : QrUiState
}
