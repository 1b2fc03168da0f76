package com.dallevan.app.ui.auth

/** Screen the auth gate routes to. */
sealed interface GateDestination {
    /**
     * A data object has no fields, so Home is always equal to itself.
     */
    data object Home : GateDestination
}
