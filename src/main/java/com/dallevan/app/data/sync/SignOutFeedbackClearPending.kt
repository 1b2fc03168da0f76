/*
 * Suspends until feedbackRepository.clearPending on the shared coordinator returns; any exception
 * reaches the caller.
 */
package com.dallevan.app.data.sync

internal class SignOutFeedbackClearPending(
    private val coordinator: AccountSwitchCoordinator,
) {

    suspend fun execute() {
        coordinator.feedbackRepository.clearPending()
    }

}
