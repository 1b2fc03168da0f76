package com.dallevan.app.ui.auth

/** Whether the password form is currently set up for signing in vs. creating an account. */
sealed interface PasswordAuthMode {
    /**
     * Both modes are stateless objects; the mode carries no form data.
     */
    data object Login : PasswordAuthMode
    data object Register : PasswordAuthMode
}
