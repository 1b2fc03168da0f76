package com.dallevan.app.data.sync

internal class SignOutSearchHistoryClear(
    private val coordinator: AccountSwitchCoordinator,
) {

    /**
     * Suspends until clearAll returns; any exception from it reaches the caller.
     */
    suspend fun execute() {
        coordinator.searchHistoryRepository.clearAll()
    }

}
