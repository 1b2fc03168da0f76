package com.dallevan.app.ui.browse

import kotlinx.coroutines.Deferred

/**
 * Waits for the top-ten work already running in [load]'s scope.
 */
internal suspend fun awaitTopTen(topTenWork: Deferred<Unit>) {
    // Starts no work; a failure of topTenWork is rethrown here.
    topTenWork.await()
}
