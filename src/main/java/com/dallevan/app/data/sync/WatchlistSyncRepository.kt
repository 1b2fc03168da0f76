package com.dallevan.app.data.sync

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.provider.WatchlistChange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Returns true when the list is empty, so the watched-history backfill
 * should run.
 */
internal fun shouldRunWatchedBackfill(myListSize: Int): Boolean = myListSize == 0

/**
 * Keeps my list in step with the account: each change made here is sent (a failed send waits for
 * [retryPending]); at sign-in the account's list is pulled, once its first sync on this device
 * ([firstSync]) is done.
 */
class WatchlistSyncRepository(
    private val authRepository: AuthRepository,
    private val myListRepository: MyListRepository,
    private val firstSyncState: FirstSyncState,
    private val watchedBackfillState: WatchedBackfillState,
) {
    private val client = PlaybackProgressApiClient(SYNC_BASE_URL)
    private val syncClient = SyncApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val pending = mutableListOf<WatchlistChange>()

    init {
        scope.launch { myListRepository.changes.collect { push(it) } }
        authRepository.whenSignedIn(scope) { userId ->
            if (firstSyncState.isDone(userId)) {
                retryPending()
                pullFromServer()
            }
        }
    }

    /** What the account's first sync on this device should do with the list held here. */
    suspend fun migrationDecision(): MigrationDecision {
        if (myListRepository.items.first().isEmpty()) return MigrationDecision.ProceedNormally
        return if (client.getWatchlist(authRepository.accessToken()).isEmpty()) MigrationDecision.AutoSyncEmptyCloud
        else MigrationDecision.NeedsUserChoice
    }

    /**
     * The first sync: the list held here is sent up first when [keepLocal], else the account's
     * replaces it. False when the account can't be reached.
     */
    suspend fun firstSync(keepLocal: Boolean): Boolean {
        lock.withLock { pending.clear() }
        if (keepLocal) for (item in myListRepository.items.first().reversed()) push(WatchlistChange.Added(item))
        return pullFromServer()
    }

    /** Sends the queued changes; those that fail again stay queued. */
    suspend fun retryPending() {
        val sent = lock.withLock { pending.toList() }.filter { send(it) }
        lock.withLock { pending.removeAll(sent) }
    }

    /**
     * Replaces my list with the account's, the queued changes applied on top. An account with an
     * empty list is backfilled once from its watch history first.
     */
    suspend fun pullFromServer(): Boolean = try {
        val token = authRepository.accessToken()
        var items = client.getWatchlist(token)
        val userId = authRepository.getCurrentSession()?.user?.id
        if (userId != null && shouldRunWatchedBackfill(items.size) && !watchedBackfillState.hasRun(userId)) {
            items = syncClient.backfillWatchlist(token)
            watchedBackfillState.markRun(userId)
        }
        myListRepository.replaceAll(items)
        for (change in lock.withLock { pending.toList() }) myListRepository.apply(change)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private suspend fun push(change: WatchlistChange) {
        if (send(change)) return
        // A later change of the same title replaces the queued one.
        lock.withLock { pending.removeAll { it.contentId == change.contentId }; pending += change }
    }

    private suspend fun send(change: WatchlistChange): Boolean = try {
        val token = authRepository.accessToken()
        when (change) {
            is WatchlistChange.Added -> client.putWatchlistItem(token, change.item)
            is WatchlistChange.Removed ->
                client.removeWatchlistItem(token, change.providerId, change.contentId, change.contentType.name, change.updatedAt)
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private val WatchlistChange.contentId: String
        get() = when (this) {
            is WatchlistChange.Added -> item.contentId
            is WatchlistChange.Removed -> contentId
        }
}
