package com.dallevan.app.ui.player

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Tracks
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.data.addon.SubtitleFinder
import com.dallevan.app.data.addon.languageDisplayName
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.network.PlaybackOutcomeDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.network.WatchHistoryEntryDto
import com.dallevan.app.data.player.StreamHandoff
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.loadDetails
import com.dallevan.app.data.sync.SYNC_BASE_URL
import com.dallevan.app.data.sync.accessToken
import com.dallevan.app.util.Iso8601
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The player route's session (player/{providerId}/{type}/{id}/{season}/{episode}/{streamId}):
 * the title's details from the add-ons, the stream handed over by the sources screen (or found
 * again by its id), the phase and tracks the player reports, and the progress it saves to
 * continue watching and to the account.
 */
class PlayerViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container
    private val progressClient = PlaybackProgressApiClient(SYNC_BASE_URL)

    // Reports run here rather than in viewModelScope, so the one made as the player closes
    // still lands after the view model is cleared.
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun arg(savedStateHandle: SavedStateHandle, name: String): String =
        URLDecoder.decode(savedStateHandle.get<String>(name).orEmpty(), "UTF-8")

    private val providerId = arg(savedStateHandle, "providerId")
    private val type = runCatching { ContentType.valueOf(arg(savedStateHandle, "type")) }.getOrDefault(ContentType.MOVIE)
    private val contentId = arg(savedStateHandle, "id")
    private val streamId = arg(savedStateHandle, "streamId")

    /** Null for a movie; follows playEpisode. */
    var currentSeason: Int? = arg(savedStateHandle, "season").toIntOrNull()
        private set
    var currentEpisode: Int? = arg(savedStateHandle, "episode").toIntOrNull()
        private set

    /** The key the player chosen for this title is remembered under. */
    val titleKey: String = "$providerId|$contentId"

    private val _uiState = MutableStateFlow<PlayerScreenUiState>(PlayerScreenUiState.Loading)
    val uiState: StateFlow<PlayerScreenUiState> = _uiState.asStateFlow()

    private val _playbackPhase = MutableStateFlow<PlaybackPhase>(PlaybackPhase.Loading)
    internal val playbackPhase: StateFlow<PlaybackPhase> = _playbackPhase.asStateFlow()

    private val _audioTracks = MutableStateFlow<List<AudioTrackOption>>(emptyList())
    val audioTracks: StateFlow<List<AudioTrackOption>> = _audioTracks.asStateFlow()

    private val _subtitleTracks = MutableStateFlow<List<SubtitleTrackOption>>(emptyList())
    val subtitleTracks: StateFlow<List<SubtitleTrackOption>> = _subtitleTracks.asStateFlow()

    private val _qualityOptions = MutableStateFlow<List<QualityOption>>(emptyList())
    val qualityOptions: StateFlow<List<QualityOption>> = _qualityOptions.asStateFlow()

    val preferences: StateFlow<PlayerPreferences> = container.playerPreferencesRepository.preferences

    init {
        load()
    }

    /** Loads the title and the stream; the stream is looked up again when the handoff lost it. */
    fun load() {
        _uiState.value = PlayerScreenUiState.Loading
        _playbackPhase.value = PlaybackPhase.Loading
        viewModelScope.launch {
            val content = loadDetails(ProviderRegistry.activeProviders(), providerId, type, contentId)
            if (content == null) {
                _uiState.value = PlayerScreenUiState.Error("Couldn't load this title. Check your add-ons and try again.")
                return@launch
            }
            val stream = StreamHandoff.get(streamId) ?: findStream(currentSeason, currentEpisode, streamId.substringBefore('|'))
            _uiState.value = if (stream == null) {
                PlayerScreenUiState.Error("This source isn't offered any more. Choose a different source.")
            } else {
                PlayerScreenUiState.Ready(content, episodeOf(content, currentSeason, currentEpisode), stream)
            }
        }
    }

    /** Switches to [season]/[episode] with a stream of the same add-on when it has one. */
    fun playEpisode(season: Int, episode: Int) {
        val current = _uiState.value
        val content = (current as? PlayerScreenUiState.Ready)?.content
            ?: (current as? PlayerScreenUiState.Switching)?.content ?: return
        val addon = ((current as? PlayerScreenUiState.Ready)?.stream?.id ?: streamId).substringBefore('|')
        currentSeason = season
        currentEpisode = episode
        val next = episodeOf(content, season, episode)
        _uiState.value = PlayerScreenUiState.Switching(content, next)
        _playbackPhase.value = PlaybackPhase.Loading
        viewModelScope.launch {
            val stream = findStream(season, episode, addon)
            _uiState.value = if (stream == null) {
                PlayerScreenUiState.Error("No source was found for S${season}E$episode. Choose a different source.")
            } else {
                PlayerScreenUiState.Ready(content, next, stream)
            }
        }
    }

    /** The stream with the route's id, else the first of [addon], else the first any add-on offers. */
    private suspend fun findStream(season: Int?, episode: Int?, addon: String): Stream? {
        val streams = ProviderRegistry.activeProviders().flatMap {
            runCatching { it.getStreams(type, contentId, season, episode) }.getOrDefault(emptyList())
        }
        return streams.firstOrNull { it.id == streamId }
            ?: streams.firstOrNull { it.id.substringBefore('|') == addon }
            ?: streams.firstOrNull()
    }

    private fun episodeOf(content: Content, season: Int?, episode: Int?): Episode? =
        content.seasons.firstOrNull { it.seasonNumber == season }?.episodes?.firstOrNull { it.episodeNumber == episode }

    /** Where this movie or episode was left: this device's saved position, else the account's. */
    fun resumePositionMs(): Long? {
        val watching = container.continueWatchingRepository
        return watching.cachedPosition(providerId, contentId, currentSeason, currentEpisode)
            ?: watching.entries.value.firstOrNull {
                it.providerId == providerId && it.contentId == contentId &&
                    it.seasonNumber == currentSeason && it.episodeNumber == currentEpisode
            }?.positionMs
    }

    internal fun onPlaybackPhaseChanged(phase: PlaybackPhase) {
        _playbackPhase.value = phase
    }

    /** The player's playable audio, subtitle (after "Off") and video (after "Auto") tracks. */
    fun onTracksChanged(tracks: Tracks) {
        fun options(type: Int) = tracks.groups.filter { it.type == type }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { Triple(group, it, group.getTrackFormat(it)) }
        }
        fun label(format: Format) = format.label ?: languageDisplayName(format.language)
        _audioTracks.value = options(C.TRACK_TYPE_AUDIO).map { (group, i, format) ->
            AudioTrackOption(group.mediaTrackGroup, i, label(format), group.isTrackSelected(i))
        }
        val subtitles = options(C.TRACK_TYPE_TEXT).map { (group, i, format) ->
            SubtitleTrackOption(group.mediaTrackGroup, i, label(format), group.isTrackSelected(i))
        }
        _subtitleTracks.value = listOf(SubtitleTrackOption(null, null, "Off", subtitles.none { it.isSelected })) + subtitles
        _qualityOptions.value = listOf(QualityOption(null, null, "Auto", null, false)) +
            options(C.TRACK_TYPE_VIDEO).map { (group, i, format) ->
                QualityOption(group.mediaTrackGroup, i, "${format.height}p", format.height, group.isTrackSelected(i))
            }
    }

    /**
     * Saves where the movie or episode stands: on this device (resume position and the continue
     * watching row, which a finished item leaves) and, when signed in, in the account's history.
     */
    fun reportProgress(positionMs: Long, durationMs: Long, completed: Boolean) {
        val ready = _uiState.value as? PlayerScreenUiState.Ready ?: return
        if (durationMs <= 0L) return
        watched = true
        val content = ready.content
        val season = ready.episode?.seasonNumber
        val episode = ready.episode?.episodeNumber
        val now = System.currentTimeMillis()
        saveScope.launch {
            val watching = container.continueWatchingRepository
            watching.cachePosition(providerId, contentId, season, episode, if (completed) 0L else positionMs)
            if (completed) {
                watching.remove(providerId, contentId)
            } else {
                watching.upsert(
                    ContinueWatchingEntry(
                        providerId, contentId, type, content.title, content.posterUrl, content.backdropUrl,
                        season, episode, positionMs, durationMs, now,
                    ),
                )
            }
            val token = runCatching { container.authRepository.accessToken() }.getOrNull() ?: return@launch
            val row = WatchHistoryEntryDto(
                providerId = providerId,
                contentId = contentId,
                contentType = type.name,
                seasonNumber = season,
                episodeNumber = episode,
                positionMs = positionMs,
                durationMs = durationMs,
                completed = completed,
                watchedAt = Iso8601.format(now),
                title = content.title,
                posterUrl = content.posterUrl,
            )
            runCatching { progressClient.saveProgress(token, row) }
        }
    }

    private var watched = false

    // The player closing after a watch arms the after-watch Plus ask; PlusNudgeHost decides on it.
    override fun onCleared() {
        if (watched) container.plusNudgeRepository.requestAfterWatch()
    }

    internal fun newHealthTracker(stream: Stream, activePlayer: String, attempt: Int) = PlaybackHealthTracker(
        engine = activePlayer,
        deviceModel = Build.MODEL,
        resolution = null,
        codec = null,
        hdr = hdrLabelOf(listOfNotNull(stream.name, stream.description).joinToString(" ")),
        sourcesTried = attempt,
        report = ::sendOutcome,
    )

    /**
     * Records a hand-off to another player ("vlc" or "external"): whether it was offered
     * automatically after an error ([reason]) and whether the player could be launched.
     */
    fun recordExternalPlayer(autoAsked: Boolean, launched: Boolean, reason: String?, player: String) {
        val outcome = when {
            !launched -> "handoff_failed"
            autoAsked -> "fallback"
            else -> "handoff"
        }
        sendOutcome(PlaybackOutcomeDto(engine = player, deviceModel = Build.MODEL, watchedMs = 0L, outcome = outcome, errorKind = reason))
    }

    private fun sendOutcome(outcome: PlaybackOutcomeDto) {
        saveScope.launch {
            val token = runCatching { container.authRepository.accessToken() }.getOrNull() ?: return@launch
            runCatching { progressClient.reportPlaybackOutcome(token, outcome) }
        }
    }

    fun setAutoplayNextEpisode(enabled: Boolean) {
        viewModelScope.launch { container.playerPreferencesRepository.setAutoplayNextEpisode(enabled) }
    }

    fun setSkipIntroEnabled(enabled: Boolean) {
        viewModelScope.launch { container.playerPreferencesRepository.setSkipIntroEnabled(enabled) }
    }

    /** A placeholder clip instead of the real file ends playback with the explanation. */
    fun onPlaceholderVideo(detected: Boolean) {
        if (detected) _playbackPhase.value = PlaybackPhase.Error(PlaybackErrorType.UNSUPPORTED_SOURCE, PLACEHOLDER_MESSAGE)
    }

    /** Subtitles the add-ons offer for [imdbId] (this episode of it), best language first. */
    suspend fun findAddonSubtitles(imdbId: String?): List<AddonSubtitle> {
        if (imdbId == null) return emptyList()
        return SubtitleFinder(container.addonRepository)
            .find(type, imdbId, currentSeason, currentEpisode, null, preferences.value.defaultSubtitleLanguage)
    }
}
