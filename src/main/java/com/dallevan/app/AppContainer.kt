/*
 * Builds the process-wide object graph once, as property initializers that run top to bottom, so
 * each object is declared after everything it is handed. Repositories that only need the
 * Application come first; those bound to an account all take the single authRepository, so they
 * share one session and its refreshes. The sync repositories share one FirstSyncState, and the
 * account-switch coordinator is built last because it is handed nearly every other object. The
 * init block then ties the provider registry to the add-on repository.
 */
package com.dallevan.app

import android.app.Application
import com.dallevan.app.data.addon.AddonRepository
import com.dallevan.app.data.audio.SoundPreferencesRepository
import com.dallevan.app.data.audio.UiSoundPlayer
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.auth.GuestGate
import com.dallevan.app.data.feedback.FeedbackRepository
import com.dallevan.app.data.history.ContinueWatchingRepository
import com.dallevan.app.data.player.LastSourceRepository
import com.dallevan.app.data.player.PlaybackService
import com.dallevan.app.data.player.PlayerPreferencesRepository
import com.dallevan.app.data.plus.PlusNudgeRepository
import com.dallevan.app.data.plus.PlusPromoRepository
import com.dallevan.app.data.plus.PlusRepository
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.HomeCacheRepository
import com.dallevan.app.data.provider.HomeRowPreferencesRepository
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.recommend.FeatureCacheRepository
import com.dallevan.app.data.recommend.PickedStateRepository
import com.dallevan.app.data.stats.StatsResetRepository
import com.dallevan.app.data.stats.WatchStatsRepository
import com.dallevan.app.data.streaming.StreamingTitlesRepository
import com.dallevan.app.data.search.SearchHistoryRepository
import com.dallevan.app.data.sync.AccountSwitchCoordinator
import com.dallevan.app.data.sync.AddonSyncRepository
import com.dallevan.app.data.sync.ContinueWatchingSyncRepository
import com.dallevan.app.data.sync.FirstSyncState
import com.dallevan.app.data.sync.SettingsSyncRepository
import com.dallevan.app.data.sync.WatchedBackfillState
import com.dallevan.app.data.sync.WatchlistSyncRepository
import com.dallevan.app.data.torrent.TorrentStreamManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's repositories and clients, each created once for the process (DalleVanApplication
 * builds it) and reached by screens and view models through `container`.
 */
class AppContainer(app: Application) {
    /**
     * A SupervisorJob keeps one failed child from cancelling the rest; nothing here cancels the
     * scope, so it lives as long as the container, and it is only handed to ProviderRegistry.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Private because only AuthRepository uses it, for the device id sent when a QR sign-in is
     * created.
     */
    private val deviceIdentity = DeviceIdentity(app)
    val authRepository = AuthRepository(app, deviceIdentity)
    /**
     * Reads this same authRepository's session flow, so guest state follows every sign-in and
     * sign-out.
     */
    val guestGate = GuestGate(authRepository)

    val soundPreferencesRepository = SoundPreferencesRepository(app)
    val uiSoundPlayer = UiSoundPlayer(app, soundPreferencesRepository)
    val playbackService = PlaybackService()
    val torrentStreamManager = TorrentStreamManager(app)

    val addonRepository = AddonRepository(app)
    val homeCacheRepository = HomeCacheRepository(app)
    val homeRowPreferencesRepository = HomeRowPreferencesRepository(app)
    val blockedGenresRepository = BlockedGenresRepository(app)
    val myListRepository = MyListRepository(app)
    val continueWatchingRepository = ContinueWatchingRepository(app)
    val lastSourceRepository = LastSourceRepository(app)
    val playerPreferencesRepository = PlayerPreferencesRepository(app)
    val featureCacheRepository = FeatureCacheRepository(app)

    val profileRepository = ProfileRepository(app, authRepository)
    val plusRepository = PlusRepository(app, authRepository)
    val plusNudgeRepository = PlusNudgeRepository(app, authRepository)
    val feedbackRepository = FeedbackRepository(app, authRepository)
    val pickedStateRepository = PickedStateRepository(app, authRepository, profileRepository)
    val streamingTitlesRepository = StreamingTitlesRepository(authRepository)
    val statsResetRepository = StatsResetRepository(app)
    val watchStatsRepository = WatchStatsRepository(authRepository, statsResetRepository)

    // The sync repositories start syncing for the signed-in account when built.
    private val firstSyncState = FirstSyncState(app)
    /**
     * Shared only by the watchlist sync and the account-switch coordinator, while firstSyncState
     * goes to all three sync repositories and the coordinator.
     */
    private val watchedBackfillState = WatchedBackfillState(app)
    val continueWatchingSyncRepository = ContinueWatchingSyncRepository(authRepository, continueWatchingRepository, firstSyncState)
    val addonSyncRepository = AddonSyncRepository(authRepository, addonRepository, firstSyncState)
    val watchlistSyncRepository =
        WatchlistSyncRepository(authRepository, myListRepository, firstSyncState, watchedBackfillState)
    /**
     * Private: only the coordinator holds it, along with the four preference repositories it is
     * given.
     */
    private val settingsSyncRepository = SettingsSyncRepository(
        authRepository,
        homeRowPreferencesRepository,
        blockedGenresRepository,
        playerPreferencesRepository,
        statsResetRepository,
    )
    /**
     * SearchHistoryRepository and PlusPromoRepository are built inline here, so the coordinator
     * holds the only instances and nothing else in the container can reach them.
     */
    val accountSwitchCoordinator = AccountSwitchCoordinator(
        authRepository, firstSyncState, watchedBackfillState, myListRepository, continueWatchingRepository,
        lastSourceRepository, addonRepository, homeRowPreferencesRepository, playerPreferencesRepository,
        blockedGenresRepository, statsResetRepository, feedbackRepository, plusRepository, profileRepository,
        pickedStateRepository, SearchHistoryRepository(app), PlusPromoRepository(app), plusNudgeRepository,
        settingsSyncRepository, watchlistSyncRepository, continueWatchingSyncRepository, addonSyncRepository,
    )

    init {
        // Runs after every property above is set, since init blocks follow the initializers
        // declared before them, so addonRepository already exists when it and the process-long
        // scope are handed over.
        ProviderRegistry.bind(addonRepository, scope)
    }
}
