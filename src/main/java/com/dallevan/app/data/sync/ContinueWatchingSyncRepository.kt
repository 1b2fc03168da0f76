package com.dallevan.app.data.sync

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.ContinueWatchingRepository
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.network.ApiException
import com.dallevan.app.data.network.ContinueWatchingItemDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.network.WatchHistoryEntryDto
import com.dallevan.app.util.Iso8601
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Returns the time at which a removal may be retried: at least one millisecond after the
 * entry was written, or null when that time is not later than the previous send.
 */
internal fun removalRetryTime(nowMs: Long, sentAtMs: Long, entryWrittenAtMs: Long): Long? {
    // E.g. now 100, written at 150: sent at 120 gives 151, sent at 151 gives null.
    val safeNow = maxOf(nowMs, entryWrittenAtMs + 1L)
    return safeNow.takeIf { it > sentAtMs }
}

/**
 * Keeps the Continue Watching row in step with the account: pulled at sign-in once the account's
 * first sync on this device ([firstSync]) is done, and removals sent (a failed send waits for
 * [retryPending]; one the account refuses as stale is dropped).
 */
class ContinueWatchingSyncRepository(
    private val authRepository: AuthRepository,
    private val continueWatchingRepository: ContinueWatchingRepository,
    private val firstSyncState: FirstSyncState,
) {
    private val client = PlaybackProgressApiClient(SYNC_BASE_URL)
    private val lock = Mutex()
    private val pending = mutableListOf<PendingContinueWatchingRemoval>()

    init {
        authRepository.whenSignedIn(CoroutineScope(SupervisorJob() + Dispatchers.IO)) { userId ->
            if (firstSyncState.isDone(userId)) {
                retryPending()
                pullFromServer()
            }
        }
    }

    /** What the account's first sync on this device should do with the row held here. */
    suspend fun migrationDecision(): MigrationDecision {
        val remote = client.getContinueWatching(authRepository.accessToken()).items
        return when {
            notInAccount(remote).isEmpty() -> MigrationDecision.ProceedNormally
            remote.isEmpty() -> MigrationDecision.AutoSyncEmptyCloud
            else -> MigrationDecision.NeedsUserChoice
        }
    }

    /**
     * The first sync: when [keepLocal], the entries held here that the account lacks (or holds from
     * earlier) are sent up as progress, oldest first; then the account's row is pulled. False when
     * the account can't be reached.
     */
    suspend fun firstSync(keepLocal: Boolean): Boolean = try {
        lock.withLock { pending.clear() }
        if (keepLocal) {
            val token = authRepository.accessToken()
            for (entry in notInAccount(client.getContinueWatching(token).items).sortedBy { it.updatedAtMs }) {
                client.saveProgress(token, WatchHistoryEntryDto(
                    entry.providerId, entry.contentId, entry.contentType.name, entry.seasonNumber, entry.episodeNumber,
                    entry.positionMs, entry.durationMs, watchedAt = Iso8601.format(entry.updatedAtMs), title = entry.title,
                    posterUrl = entry.posterUrl,
                ))
            }
        }
        pullFromServer()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /** Takes [content] off the row, here and on the account. */
    suspend fun remove(content: Content) {
        val providerId = content.providerId.orEmpty()
        val entry = continueWatchingRepository.entries.value.firstOrNull { it.providerId == providerId && it.contentId == content.id }
        continueWatchingRepository.remove(providerId, content.id)
        val at = removalRetryTime(System.currentTimeMillis(), 0L, entry?.updatedAtMs ?: 0L) ?: return
        val removal = PendingContinueWatchingRemoval(providerId, content.id, content.type.name, Iso8601.format(at))
        if (!send(removal)) lock.withLock { pending += removal }
    }

    /** Sends the queued removals; those that fail again stay queued. */
    suspend fun retryPending() {
        val sent = lock.withLock { pending.toList() }.filter { send(it) }
        lock.withLock { pending.removeAll(sent) }
    }

    /** Replaces the row with the account's, less the removals still queued. */
    suspend fun pullFromServer(): Boolean = try {
        val items = client.getContinueWatching(authRepository.accessToken()).items
        val queued = lock.withLock { pending.map { it.providerId to it.contentId }.toSet() }
        continueWatchingRepository.replaceAll(items.filter { (it.providerId to it.contentId) !in queued }.map {
            ContinueWatchingEntry(
                it.providerId, it.contentId, runCatching { ContentType.valueOf(it.contentType) }.getOrDefault(ContentType.MOVIE),
                it.title, it.posterUrl, it.backdropUrl, it.seasonNumber, it.episodeNumber, it.positionMs, it.durationMs,
                Iso8601.parseToEpochMillis(it.updatedAt) ?: 0L,
            )
        })
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private fun notInAccount(remote: List<ContinueWatchingItemDto>) = continueWatchingRepository.entries.value.filter { entry ->
        val held = remote.firstOrNull { it.providerId == entry.providerId && it.contentId == entry.contentId }
        held == null || (Iso8601.parseToEpochMillis(held.updatedAt) ?: 0L) < entry.updatedAtMs
    }

    /** True when sent, or refused as older than the account's progress (nothing left to send). */
    private suspend fun send(removal: PendingContinueWatchingRemoval): Boolean = try {
        client.removeContinueWatching(authRepository.accessToken(), removal.providerId, removal.contentId, removal.contentType, removal.updatedAt)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        e.code == 409
    } catch (e: Exception) {
        false
    }
}
