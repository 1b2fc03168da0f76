/*
 * Signs the current account out in a launched job, reading the signing-out user's id first, then
 * stopping sync observation and waiting for any running sync job before the local database and
 * per-user preference stores are cleared, and only then removing that user's keyed entries and
 * signing out of each auth provider. Most steps sit in runCatching, so a thrown error there does
 * not stop later cleanup.
 */
package com.dallevan.app.data.sync

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Suppress("TooGenericExceptionCaught")
internal fun AccountSwitchCoordinator.signOut(scope: CoroutineScope): Job = scope.launch {
    // Read before anything is cleared, because the per-user keys removed below are built from this
    // id.
    val signingOutUserId = session.state.first().userId
    syncOrchestrator.stopObservationAndCancelIfIdle()
    runCatching { syncOrchestrator.stopObservationAndFlush() }
    // Wait for any in-flight orchestrator sync to finish before local storage is cleared.
    runCatching { syncOrchestrator.currentSyncJob }.getOrNull()?.join()
    recentlyDeletedRepository.cancelPendingPurge()
    runCatching { localDb.clearAll() }
    // The per-user preference stores are cleared in parallel.
    coroutineScope {
        launch { homeRowPreferencesRepository.clear() }
        launch { playerPreferencesRepository.clear() }
        launch { blockedGenresRepository.clear() }
        launch { statsResetRepository.clear() }
    }
    // With no user id, no per-user keys are removed.
    if (signingOutUserId != null) {
        runCatching { getSecurePrefs(context).edit().remove("${LocalCache.KEY_ANON_ID}_$signingOutUserId").apply() }
        runCatching { getSyncStateDataStore(context).edit { it.remove(SyncPreferences.keyLastOpsSyncAt(signingOutUserId)) } }
        runCatching { getRecentlyDeletedDataStore(context).edit { it.remove(RecentlyDeletedRepositoryImpl.keyLastDeletedSyncAt(signingOutUserId)) } }
    }
    signOutAuthAndSync = true
    runCatching { auth.signOut() }
    oauth.signOut()
    runCatching { googleSignInClient.signOut() }
}
