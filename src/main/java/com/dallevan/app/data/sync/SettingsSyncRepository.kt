package com.dallevan.app.data.sync

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.player.PlayerPreferencesRepository
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.HomeRowPreferencesRepository
import com.dallevan.app.data.stats.StatsResetRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the account's settings (home rows, blocked genres, player options, the stats reset) in
 * step: pulled at sign-in, and sent once a change here settles. Writes are ordered by
 * [SettingsStamp]; a send the account refuses as older takes the account's settings instead.
 */
@OptIn(FlowPreview::class)
class SettingsSyncRepository(
    private val authRepository: AuthRepository,
    private val homeRowPreferencesRepository: HomeRowPreferencesRepository,
    private val blockedGenresRepository: BlockedGenresRepository,
    private val playerPreferencesRepository: PlayerPreferencesRepository,
    private val statsResetRepository: StatsResetRepository,
) {
    private val client = SyncApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    /** The account's settings as last seen; null until pulled after sign-in. */
    private var synced: SyncedSettings? = null
    private var changed = false

    init {
        authRepository.whenSignedIn(scope) {
            lock.withLock { synced = null; changed = false }
            pullFromServer()
        }
        scope.launch {
            combine(
                homeRowPreferencesRepository.preferences, blockedGenresRepository.effectiveGenres,
                playerPreferencesRepository.preferences, statsResetRepository.resetAtMs,
            ) { _, _, _, _ -> local() }
                // Lets a pull's writes (and sign-out's wipe, which ends the session) land before comparing.
                .debounce(SETTLE_MS)
                .collect { current ->
                    if (authRepository.getCurrentSession() == null) return@collect
                    val differs = lock.withLock { synced?.let { it.copy(stamp = 0) != current } ?: false }
                    if (differs) {
                        lock.withLock { changed = true }
                        retryPending()
                    }
                }
        }
    }

    /** Sends the settings held here when they changed since the last sync. */
    suspend fun retryPending() {
        if (!lock.withLock { changed }) return
        try {
            val sent = local().copy(stamp = SettingsStamp.next(System.currentTimeMillis(), lock.withLock { synced?.stamp ?: 0L }))
            val held = client.putSettings(authRepository.accessToken(), sent)
            lock.withLock { changed = false }
            if (SettingsStamp.refused(sent.stamp, held.stamp)) apply(held) else lock.withLock { synced = held }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Stays changed for the next try.
        }
    }

    /** Takes the account's settings; an account with none gets the ones held here. */
    suspend fun pullFromServer(): Boolean = try {
        val held = client.getSettings(authRepository.accessToken())
        if (held.stamp == 0L) {
            lock.withLock { synced = held; changed = true }
            retryPending()
        } else {
            apply(held)
        }
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private suspend fun apply(held: SyncedSettings) {
        lock.withLock { synced = held }
        homeRowPreferencesRepository.setRowOrder(held.rowOrder)
        homeRowPreferencesRepository.setHiddenRows(held.hiddenRows)
        blockedGenresRepository.setBlocked(held.blockedGenres)
        playerPreferencesRepository.setAutoplayNextEpisode(held.autoplayNextEpisode)
        playerPreferencesRepository.setSkipIntroEnabled(held.skipIntroEnabled)
        playerPreferencesRepository.setSubtitlesEnabled(held.subtitlesEnabled)
        playerPreferencesRepository.setDefaultSubtitleLanguage(held.defaultSubtitleLanguage)
        statsResetRepository.applyRemote(held.statsResetAt)
    }

    private fun local(): SyncedSettings {
        val rows = homeRowPreferencesRepository.preferences.value
        val player = playerPreferencesRepository.preferences.value
        return SyncedSettings(
            rowOrder = rows.order,
            hiddenRows = rows.hiddenRowIds,
            blockedGenres = blockedGenresRepository.effectiveGenres.value,
            autoplayNextEpisode = player.autoplayNextEpisode,
            skipIntroEnabled = player.skipIntroEnabled,
            subtitlesEnabled = player.subtitlesEnabled,
            defaultSubtitleLanguage = player.defaultSubtitleLanguage,
            statsResetAt = statsResetRepository.isoOrNull(),
        )
    }

    private companion object {
        const val SETTLE_MS = 1_500L
    }
}
