/*
 * Suspends until plusRepository.clearMirror on the shared coordinator returns; any exception
 * reaches the caller.
 */
package com.dallevan.app.data.sync

internal class SignOutPlusClear(
    private val coordinator: AccountSwitchCoordinator,
) {

    suspend fun execute() {
        coordinator.plusRepository.clearMirror()
    }

}
