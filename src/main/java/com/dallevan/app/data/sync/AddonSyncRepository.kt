package com.dallevan.app.data.sync

import com.dallevan.app.data.addon.AddonChange
import com.dallevan.app.data.addon.AddonRepository
import com.dallevan.app.data.auth.AuthRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the installed add-ons in step with the account: each install, toggle or removal here is
 * sent (a failed send waits for [retryPending]); at sign-in the account's list is pulled, once its
 * first sync on this device ([firstSync]) is done.
 */
class AddonSyncRepository(
    private val authRepository: AuthRepository,
    private val addonRepository: AddonRepository,
    private val firstSyncState: FirstSyncState,
) {
    private val client = SyncApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val pending = mutableListOf<AddonChange>()

    init {
        scope.launch { addonRepository.changes.collect { push(it) } }
        authRepository.whenSignedIn(scope) { userId ->
            if (firstSyncState.isDone(userId)) {
                retryPending()
                pullFromServer()
            }
        }
    }

    /** What the account's first sync on this device should do with the add-ons installed here. */
    suspend fun migrationDecision(): MigrationDecision {
        val remote = client.getAddons(authRepository.accessToken())
        return when {
            notInAccount(remote).isEmpty() -> MigrationDecision.ProceedNormally
            remote.isEmpty() -> MigrationDecision.AutoSyncEmptyCloud
            else -> MigrationDecision.NeedsUserChoice
        }
    }

    /**
     * The first sync: when [keepLocal], the add-ons installed here that the account lacks are sent
     * up after its own and the account's list is pulled; else the account's list replaces them.
     * False when the account can't be reached.
     */
    suspend fun firstSync(keepLocal: Boolean): Boolean = try {
        lock.withLock { pending.clear() }
        val remote = client.getAddons(authRepository.accessToken())
        if (keepLocal) {
            notInAccount(remote).forEachIndexed { i, addon -> push(AddonChange.Upserted(addon, remote.size + i)) }
            pullFromServer()
        } else {
            addonRepository.replaceAll(remote.sortedBy { it.sortOrder }.map { it.addon })
            true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /** Sends the queued changes; those that fail again stay queued. */
    suspend fun retryPending() {
        val sent = lock.withLock { pending.toList() }.filter { send(it) }
        lock.withLock { pending.removeAll(sent) }
    }

    /**
     * Replaces the add-ons with the account's list, the queued changes kept on top. An account
     * with no add-ons gets the ones installed here. False when the account can't be reached.
     */
    suspend fun pullFromServer(): Boolean = try {
        val token = authRepository.accessToken()
        val remote = client.getAddons(token).sortedBy { it.sortOrder }.map { it.addon }
        val local = addonRepository.installedAddons.value
        if (remote.isEmpty()) {
            local.forEachIndexed { i, addon -> client.putAddon(token, SyncedAddon(addon, i)) }
        } else {
            val queued = lock.withLock { pending.toList() }
            var list = remote
            for (change in queued) list = when (change) {
                is AddonChange.Removed -> list.filterNot { it.manifestUrl == change.manifestUrl }
                is AddonChange.Upserted -> list.filterNot { it.manifestUrl == change.addon.manifestUrl }
                    .toMutableList().apply { add(change.sortOrder.coerceAtMost(size), change.addon) }
            }
            addonRepository.replaceAll(list)
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private fun notInAccount(remote: List<SyncedAddon>) =
        addonRepository.installedAddons.value.filter { addon -> remote.none { it.addon.manifestUrl == addon.manifestUrl } }

    private suspend fun push(change: AddonChange) {
        if (!send(change)) lock.withLock { pending += change }
    }

    private suspend fun send(change: AddonChange): Boolean = try {
        val token = authRepository.accessToken()
        when (change) {
            is AddonChange.Upserted -> client.putAddon(token, SyncedAddon(change.addon, change.sortOrder))
            is AddonChange.Removed -> client.removeAddon(token, change.manifestUrl)
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}
