/*
 * Backs the title detail screen for one route's provider, type and id. The content flow starts
 * from whatever card was stashed for that route, and load replaces it with the full details. When
 * details arrive, load fills the release date and trailer states, then starts similar titles and,
 * for shows, episode statuses in child coroutines. My list, feedback, Plus and resume state are
 * derived from app-wide repositories and stay live while the view model exists. Watched marks
 * update local state first and then post history rows in the background.
 */
package com.dallevan.app.ui.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.history.EpisodeHistoryRepository
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.history.episodeKey
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Season
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.network.WatchHistoryEntryDto
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.loadDetails
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.util.Iso8601
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The detail route's title (detail/{providerId}/{type}/{id}): the card's copy from
 * [PendingDetailCache] at once, then its full details, with similar titles, my list, feedback,
 * watched state and, for shows, the episode statuses.
 */
class DetailViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * The cast to DalleVanApplication fails with an exception if the app runs under any other
     * Application class.
     */
    private val container = (application as DalleVanApplication).container
    /**
     * Used only by load, to read episode statuses for shows; it is built on the container's auth
     * repository.
     */
    private val history = EpisodeHistoryRepository(container.authRepository)
    /**
     * Posts the manual watched rows built in sendWatched.
     */
    private val progressClient = PlaybackProgressApiClient("https://api.streaming.example")

    /**
     * Route arguments arrive URL-encoded; a missing argument decodes to an empty string rather
     * than null.
     */
    val providerId: String = URLDecoder.decode(savedStateHandle.get<String>("providerId").orEmpty(), "UTF-8")
    /**
     * Any value other than the TV_SHOW name, including a missing argument, is treated as a movie.
     */
    val type: ContentType =
        if (savedStateHandle.get<String>("type") == ContentType.TV_SHOW.name) ContentType.TV_SHOW else ContentType.MOVIE
    val id: String = URLDecoder.decode(savedStateHandle.get<String>("id").orEmpty(), "UTF-8")

    /**
     * Seeded from the stash so the first frame can show the card; it is null when nothing was
     * stashed, and that null is what lets load raise failed.
     */
    private val _content = MutableStateFlow(PendingDetailCache.get(providerId, type, id))
    val content: StateFlow<Content?> = _content.asStateFlow()

    /** True when no add-on gave the details and there is no card to show instead. */
    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()

    private val _similar = MutableStateFlow<List<Content>>(emptyList())
    val similar: StateFlow<List<Content>> = _similar.asStateFlow()

    /**
     * Keyed by episodeKey(season, episode); load fills it for shows and setWatched patches it
     * locally.
     */
    private val _episodeStatuses = MutableStateFlow<Map<String, EpisodeStatus>>(emptyMap())
    val episodeStatuses: StateFlow<Map<String, EpisodeStatus>> = _episodeStatuses.asStateFlow()

    /**
     * Stays Loading until the details call returns, then becomes Found or NotFound; load never
     * sets Idle.
     */
    private val _releaseDate = MutableStateFlow<ReleaseDateState>(ReleaseDateState.Loading)
    val releaseDate: StateFlow<ReleaseDateState> = _releaseDate.asStateFlow()

    private val _trailer = MutableStateFlow<TrailerState>(TrailerState.Loading)
    val trailer: StateFlow<TrailerState> = _trailer.asStateFlow()

    /**
     * Matches on id alone; Eagerly starts collecting at construction, so the value is current
     * before the screen subscribes.
     */
    val isInMyList: StateFlow<Boolean> = container.myListRepository.items
        .map { list -> list.any { it.id == id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * The initial value is read synchronously from the repository, so the first frame shows the
     * saved rating instead of null.
     */
    val feedback: StateFlow<Feedback?> = container.feedbackRepository.entries
        .map { it[id]?.feedback }
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.feedbackRepository.entries.value[id]?.feedback)
    val hasPlus: StateFlow<Boolean> = container.plusRepository.status
        .map { it.active }
        .stateIn(viewModelScope, SharingStarted.Eagerly, container.plusRepository.status.value.active)
    /**
     * The continue-watching entry for this provider and title, or null; it is null until the first
     * emission.
     */
    val resumeEntry = container.continueWatchingRepository.entries
        .map { list -> list.firstOrNull { it.providerId == providerId && it.contentId == id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val isGuest: StateFlow<Boolean> = container.guestGate.isGuest

    init {
        load()
    }

    /**
     * Can be called again as a retry: failed is cleared before the new attempt starts.
     */
    fun load() {
        _failed.value = false
        viewModelScope.launch {
            val details = loadDetails(ProviderRegistry.activeProviders(), providerId, type, id)
            // Without a date from the add-on the hero falls back to the year.
            _releaseDate.value = details?.releaseDate?.let { ReleaseDateState.Found(it) } ?: ReleaseDateState.NotFound
            _trailer.value = details?.trailerId?.let { TrailerState.Found(it) } ?: TrailerState.NotFound
            // If a card was stashed, the screen keeps showing it, so failed is raised only when
            // there is nothing at all to show.
            if (details == null) {
                if (_content.value == null) _failed.value = true
                return@launch
            }
            // Watched is what my list holds for the title, as on Home.
            val watched = container.myListRepository.items.first().any { it.id == id && it.watched }
            _content.value = details.copy(watched = watched || details.watched)
            // Similar titles and episode statuses run as separate children, so neither holds up
            // the other or content.
            launch { _similar.value = similarTo(details) }
            if (type == ContentType.TV_SHOW) {
                // Guests and failed reads have no statuses.
                launch { runCatching { history.statuses(providerId, id) }.onSuccess { _episodeStatuses.value = it } }
            }
        }
    }

    /** The owner add-on's titles of the same type sharing the first genre, this one left out. */
    private suspend fun similarTo(details: Content): List<Content> {
        // With no genre there is no similar row; the first genre's name is the one passed to the
        // owner.
        val genre = details.genres.firstOrNull()?.name ?: return emptyList()
        val owner = ProviderRegistry.activeProviders().firstOrNull { it.id == providerId } ?: return emptyList()
        // Asks for page 0 only, and a failed call gives an empty list. For example, 25 results
        // that include this title and two repeated ids become 22 after filtering, and then 20
        // after the cap.
        return runCatching { owner.getMoreItemsByType(details.type, 0, genre) }.getOrDefault(emptyList())
            .filter { it.id != id }
            .distinctBy { it.id }
            .take(SIMILAR_MAX)
    }

    /** The stream last chosen for the episode; a movie's numbers are not part of its key. */
    fun lastStreamIdFor(season: Int, episode: Int): String? {
        // For a movie, season and episode become null, so the numbers passed in are ignored.
        val show = type == ContentType.TV_SHOW
        return container.lastSourceRepository
            .findLastStreamId(providerId, id, type, season.takeIf { show }, episode.takeIf { show })
    }

    fun toggleMyList() {
        val c = _content.value ?: return
        viewModelScope.launch { container.myListRepository.toggle(c) }
    }

    /** Rates the title; the rating it already has clears it. */
    fun setFeedback(value: Feedback) {
        val c = _content.value ?: return
        // Compares against the live feedback flow: choosing the current rating sends null, which
        // clears it.
        val next = if (feedback.value == value) null else value
        viewModelScope.launch {
            // The target carries the content's own id and provider rather than the route's.
            container.feedbackRepository.set(FeedbackTarget(c.id, c.title, c.providerId, c.type, c.posterUrl), next)
        }
    }

    fun toggleWatched() {
        val c = _content.value ?: return
        val watched = !c.watched
        // Set before the send, so the screen flips even when there is no session and nothing is
        // posted.
        _content.value = c.copy(watched = watched)
        viewModelScope.launch { sendWatched(c, null, null, watched) }
    }

    fun setEpisodeWatched(episode: Episode, watched: Boolean) = setWatched(listOf(episode), watched)

    fun setSeasonWatched(season: Season, watched: Boolean) = setWatched(season.episodes, watched)

    /**
     * Every given episode gets progress 1f when watched and 0f when not; marking a 10-episode
     * season unwatched writes 10 entries at 0f.
     */
    private fun setWatched(episodes: List<Episode>, watched: Boolean) {
        val c = _content.value ?: return
        _episodeStatuses.update { map ->
            map + episodes.associate { episodeKey(it.seasonNumber, it.episodeNumber) to EpisodeStatus(watched, if (watched) 1f else 0f) }
        }
        // Rows are posted one after another in list order, all within one coroutine.
        viewModelScope.launch { episodes.forEach { sendWatched(c, it.seasonNumber, it.episodeNumber, watched) } }
    }

    /** Records a manual watched mark in the account's history; without a session nothing is sent. */
    private suspend fun sendWatched(c: Content, season: Int?, episode: Int?, completed: Boolean) {
        val auth = container.authRepository
        // Without a fresh session or an access token nothing is posted; the local state the
        // callers already set is left as it is.
        if (!auth.ensureFreshSession()) return
        val token = auth.getCurrentSession()?.accessToken ?: return
        val row = WatchHistoryEntryDto(
            providerId = providerId,
            contentId = id,
            contentType = type.name,
            seasonNumber = season,
            episodeNumber = episode,
            completed = completed,
            watchedAt = Iso8601.format(System.currentTimeMillis()),
            markedManually = true,
            title = c.title,
            posterUrl = c.posterUrl,
        )
        // A failed post is swallowed, so the mark then exists only locally.
        runCatching { progressClient.saveProgress(token, row) }
    }

    private companion object {
        const val SIMILAR_MAX = 20
    }
}
