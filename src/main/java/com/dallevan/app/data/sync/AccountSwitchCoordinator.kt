package com.dallevan.app.data.sync

import com.dallevan.app.data.addon.AddonRepository
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.feedback.FeedbackRepository
import com.dallevan.app.data.history.ContinueWatchingRepository
import com.dallevan.app.data.player.LastSourceRepository
import com.dallevan.app.data.player.PlayerPreferencesRepository
import com.dallevan.app.data.plus.PlusNudgeRepository
import com.dallevan.app.data.plus.PlusPromoRepository
import com.dallevan.app.data.plus.PlusRepository
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.HomeRowPreferencesRepository
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.recommend.PickedStateRepository
import com.dallevan.app.data.search.SearchHistoryRepository
import com.dallevan.app.data.stats.StatsResetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Orchestrates account switches so users don't see another account's data.
 */
class AccountSwitchCoordinator(
    internal val authRepository: AuthRepository,
    private val firstSyncState: FirstSyncState,
    private val watchedBackfillState: WatchedBackfillState,
    private val myListRepository: MyListRepository,
    private val continueWatchingRepository: ContinueWatchingRepository,
    private val lastSourceRepository: LastSourceRepository,
    private val addonRepository: AddonRepository,
    private val homeRowPreferencesRepository: HomeRowPreferencesRepository,
    private val playerPreferencesRepository: PlayerPreferencesRepository,
    private val blockedGenresRepository: BlockedGenresRepository,
    private val statsResetRepository: StatsResetRepository,
    internal val feedbackRepository: FeedbackRepository,
    internal val plusRepository: PlusRepository,
    internal val profileRepository: ProfileRepository,
    internal val pickedStateRepository: PickedStateRepository,
    internal val searchHistoryRepository: SearchHistoryRepository,
    internal val plusPromoRepository: PlusPromoRepository,
    internal val plusNudgeRepository: PlusNudgeRepository,
    private val settingsSyncRepository: SettingsSyncRepository,
    private val watchlistSyncRepository: WatchlistSyncRepository,
    private val continueWatchingSyncRepository: ContinueWatchingSyncRepository,
    private val addonSyncRepository: AddonSyncRepository,
) {
    private val firstSyncLock = Mutex()

    init {
        // An account's first sync on this device runs by itself at sign-in, unless the user is owed
        // the choice, which the sign-in screen asks ([firstSync]). Owed none, keeping this device's
        // data takes the account's as well, and keeps what is written here meanwhile.
        authRepository.whenSignedIn(CoroutineScope(SupervisorJob() + Dispatchers.IO)) { userId ->
            firstSyncLock.withLock {
                if (!firstSyncState.isDone(userId) && decide() != MigrationDecision.NeedsUserChoice) syncFirst(userId, keepLocal = true)
            }
        }
    }

    /** What the account's first sync on this device should do with the list, add-ons and Continue Watching held here. */
    suspend fun migrationDecision(): MigrationDecision = firstSyncLock.withLock {
        val userId = authRepository.getCurrentSession()?.user?.id
        if (userId == null || firstSyncState.isDone(userId)) MigrationDecision.ProceedNormally else decide()
    }

    /** The first sync: this device's data is sent up and kept with the account's when [keepLocal], else the account's replaces it. */
    suspend fun firstSync(keepLocal: Boolean) = firstSyncLock.withLock {
        val userId = authRepository.getCurrentSession()?.user?.id ?: return@withLock
        syncFirst(userId, keepLocal)
    }

    private suspend fun decide(): MigrationDecision {
        val decisions = setOf(
            watchlistSyncRepository.migrationDecision(),
            addonSyncRepository.migrationDecision(),
            continueWatchingSyncRepository.migrationDecision(),
        )
        return when {
            MigrationDecision.NeedsUserChoice in decisions -> MigrationDecision.NeedsUserChoice
            MigrationDecision.AutoSyncEmptyCloud in decisions -> MigrationDecision.AutoSyncEmptyCloud
            else -> MigrationDecision.ProceedNormally
        }
    }

    /** Done once all three are synced; otherwise it runs again at the next sign-in. */
    private suspend fun syncFirst(userId: String, keepLocal: Boolean) {
        val synced = listOf(
            watchlistSyncRepository.firstSync(keepLocal),
            addonSyncRepository.firstSync(keepLocal),
            continueWatchingSyncRepository.firstSync(keepLocal),
        )
        if (synced.all { it }) firstSyncState.markDone(userId)
    }

    /**
     * Flushes pending uploads for at most PRE_SIGN_OUT_FLUSH_TIMEOUT_MS, then
     * wipes local state and signs out.
     */
    suspend fun signOut() {
        // After 5 seconds the timeout cancels any retry still running and returns null, so
        // sign-out is never held up by a slow upload.
        withTimeoutOrNull(PRE_SIGN_OUT_FLUSH_TIMEOUT_MS) {
            // coroutineScope waits for all six launches, so the timeout bounds the whole flush
            // rather than just starting it.
            coroutineScope {
                launch { settingsSyncRepository.retryPending() }
                launch { watchlistSyncRepository.retryPending() }
                launch { continueWatchingSyncRepository.retryPending() }
                launch { addonSyncRepository.retryPending() }
                launch { feedbackRepository.retryPending() }
                launch { pickedStateRepository.retryPending() }
            }
        }

        // Wipe local state whether or not the flush finished in time.
        coroutineScope {
            // MyList wipe.
            async { myListRepository.clearAll() }

            // Continue Watching wipe + position cache.
            async { continueWatchingRepository.clear() }
            // None of these async results is awaited; the enclosing coroutineScope still does not
            // return until every one finishes.
            async { continueWatchingRepository.clearPositionCache() }

            // Settings cluster.
            async { lastSourceRepository.clearAll() }
            async { addonRepository.clearAll() }
            // An empty set leaves no row collapsed for the next account.
            async { homeRowPreferencesRepository.setCollapsedRows(emptySet()) }
            // An empty list drops the previous account's custom row order.
            async { homeRowPreferencesRepository.setRowOrder(emptyList()) }
            async { playerPreferencesRepository.clearAll() }
            async { blockedGenresRepository.clearBlocked() }
            async { statsResetRepository.resetAll() }

            // Mirror prefs.
            async { SignOutPlusClear(this@AccountSwitchCoordinator).execute() }
            async { SignOutProfileClear(this@AccountSwitchCoordinator).execute() }
            async { SignOutSearchHistoryClear(this@AccountSwitchCoordinator).execute() }
            async { SignOutPlusPromoClear(this@AccountSwitchCoordinator).execute() }
            async { SignOutPlusNudgeClear(this@AccountSwitchCoordinator).execute() }

            // Ratings and Picked-for-you memory, queues included (flushed above).
            async { SignOutFeedbackClear(this@AccountSwitchCoordinator).execute() }
            async { SignOutFeedbackClearPending(this@AccountSwitchCoordinator).execute() }
            async { SignOutPickedStateClear(this@AccountSwitchCoordinator).execute() }

            // This runs in the scope body alongside the wipes, which may still be in flight, but
            // signOut() returns only after every wipe and this call complete.
            SignOutAuthLogout(this@AccountSwitchCoordinator).execute()
        }
    }

    private companion object {
        /**
         * 5_000 ms is 5 seconds.
         */
        const val PRE_SIGN_OUT_FLUSH_TIMEOUT_MS = 5_000L
    }
}
