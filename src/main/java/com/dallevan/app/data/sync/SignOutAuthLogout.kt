package com.dallevan.app.data.sync

internal class SignOutAuthLogout(
    private val coordinator: AccountSwitchCoordinator,
) {

    /**
     * Suspends until signOut returns; any exception from it reaches the caller.
     */
    suspend fun execute() {
        coordinator.authRepository.signOut()
    }

}
