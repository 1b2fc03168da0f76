package com.dallevan.app.data.sync

internal class SignOutProfileClear(
    private val coordinator: AccountSwitchCoordinator,
) {

    /**
     * Suspends until clearMirror returns; any exception from it reaches the caller.
     */
    suspend fun execute() {
        coordinator.profileRepository.clearMirror()
    }

}
