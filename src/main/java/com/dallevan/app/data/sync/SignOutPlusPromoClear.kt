/*
 * Suspends until plusPromoRepository.resetAcknowledged on the shared coordinator returns; any
 * exception reaches the caller.
 */
package com.dallevan.app.data.sync

internal class SignOutPlusPromoClear(
    private val coordinator: AccountSwitchCoordinator,
) {

    suspend fun execute() {
        coordinator.plusPromoRepository.resetAcknowledged()
    }

}
