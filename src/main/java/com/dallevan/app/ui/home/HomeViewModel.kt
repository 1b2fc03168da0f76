package com.dallevan.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.RowStyle
import com.dallevan.app.data.model.WatchProgress
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.HomeRowPreferences
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.loadDetails
import com.dallevan.app.data.provider.withoutBlocked
import com.dallevan.app.data.recommend.Candidate
import com.dallevan.app.data.recommend.EngineInput
import com.dallevan.app.data.recommend.EngineResult
import com.dallevan.app.data.recommend.InteractionInput
import com.dallevan.app.data.recommend.MovieRef
import com.dallevan.app.data.recommend.interactionsOf
import com.dallevan.app.data.recommend.recommend
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Home: the add-ons' home sections (ordered and hidden by the Home row settings, titles in blocked
 * genres left out), with Continue Watching, Picked for you and the streaming tiles above them.
 * The last home loaded is shown from the cache until the add-ons answer, and cached again after.
 */
@OptIn(FlowPreview::class)
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container

    val homeRowPreferences = container.homeRowPreferencesRepository
    val myListRepository = container.myListRepository
    val featureCache = container.featureCacheRepository

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** The storage ids of the titles on my list. */
    val savedIds: StateFlow<Set<String>> = SavedIdsFlow(myListRepository.items)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // What Home is laid out from; each collector updates its part, then lays Home out again.
    var blockedGenres: Set<String> = emptySet()
    var continueWatchingSection: HomeSection? = null
    var dismissedIds: Set<String> = emptySet()
    var feedbackEntries: Map<String, FeedbackEntry> = emptyMap()
    var rawSections: List<HomeSection> = emptyList()
    var hasFetchedOnce = false
    var showingCacheOnly = false
    var watchedIds: Set<String> = emptySet()

    private var pickedSection: HomeSection? = null
    private var pickedPool: List<Content> = emptyList()
    private val pickedRequests = MutableStateFlow(0)
    private var loadJob: Job? = null

    init {
        viewModelScope.launch { homeRowPreferences.preferences.collect(PreferencesCollector(this@HomeViewModel)) }
        viewModelScope.launch { container.blockedGenresRepository.effectiveGenres.collect(BlockedGenresCollector(this@HomeViewModel)) }
        viewModelScope.launch { container.continueWatchingRepository.entries.collect(ContinueWatchingCollector(this@HomeViewModel)) }
        viewModelScope.launch { container.pickedStateRepository.dismissed.collect(DismissedIdsCollector(this@HomeViewModel)) }
        viewModelScope.launch { container.feedbackRepository.entries.collect(FeedbackCollector(this@HomeViewModel)) }
        viewModelScope.launch { myListRepository.items.collect(WatchedIdsCollector(this@HomeViewModel)) }
        viewModelScope.launch { container.plusRepository.status.collect(PlusStatusCollector(this@HomeViewModel)) }
        // Picked-for-you memory belongs to the signed-in account, so a sign-in or out recomputes it.
        viewModelScope.launch { container.guestGate.isGuest.collect(GuestStateCollector(this@HomeViewModel)) }
        viewModelScope.launch {
            pickedRequests
                .debounce(PICKED_DEBOUNCE_MS)
                .map { pickedInputs() }
                .distinctUntilChanged()
                .collectLatest { inputs ->
                    pickedSection = loadPicked(inputs)
                    applyPreferences(homeRowPreferences.preferences.value)
                }
        }
        load()
    }

    /**
     * Shows the cached home while nothing is loaded yet, then loads each providers list the
     * registry publishes. Also the retry after an error.
     */
    fun load() {
        loadJob?.cancel()
        if (_uiState.value is HomeUiState.Error) _uiState.value = HomeUiState.Loading
        loadJob = viewModelScope.launch {
            if (!hasFetchedOnce) {
                runCatching { container.homeCacheRepository.read() }.getOrNull()?.first?.let { cached ->
                    rawSections = cached.sections
                    showingCacheOnly = true
                    applyPreferences(homeRowPreferences.preferences.value)
                }
            }
            ProvidersCollectLambda(this@HomeViewModel).load()
        }
    }

    /** Loads every provider's home sections at once; rows show as each provider sends them. */
    suspend fun fetch(providers: List<CatalogProvider>) {
        val sections = mutableListOf<HomeSection>()
        val anyProviderFailed = Ref.BooleanRef()
        coroutineScope { FetchLambda(providers, sections, this@HomeViewModel, anyProviderFailed)(this) }
        if (sections.isEmpty()) {
            // Add-ons that sent nothing leave the cached rows showing; with no add-on left they go.
            if (providers.isNotEmpty() && showingCacheOnly) return
            if (anyProviderFailed.element) {
                // Rows loaded before stay; with none the failure shows.
                if (rawSections.isEmpty()) _uiState.value = HomeUiState.Error("Couldn't load Home from your add-ons.")
                return
            }
            rawSections = emptyList()
            hasFetchedOnce = true
            showingCacheOnly = false
            applyPreferences(homeRowPreferences.preferences.value)
            return
        }
        val hero = (_uiState.value as? HomeUiState.Success)?.heroItems.orEmpty()
        runCatching { container.homeCacheRepository.write(HomeUiState.Success(hero, rawSections)) }
    }

    /**
     * Lays Home out from what is loaded: the add-on rows in [prefs]' order without the hidden
     * ones, titles in blocked genres left out, under Continue Watching, Picked for you and the
     * streaming tiles. The hero draws from the add-on rows.
     */
    fun applyPreferences(prefs: HomeRowPreferences) {
        // Nothing is laid out before the cache or the first load has given rows.
        if (!hasFetchedOnce && !showingCacheOnly) return
        val rows = prefs.applyOrder(rawSections)
            .filter { it.id !in prefs.hiddenRowIds }
            .map { it.copy(items = it.items.withoutBlocked(blockedGenres)) }
            .filter { it.items.isNotEmpty() }
        val picked = pickedSection
            ?.let { section -> section.copy(items = section.items.filter { it.id !in dismissedIds }.withoutBlocked(blockedGenres)) }
            ?.takeIf { it.items.isNotEmpty() }
        val tiles = streamingTilesSection(ProviderRegistry.streamingServices(ProviderRegistry.activeProviders()), prefs)
        val sections = listOfNotNull(continueWatchingSection, picked, tiles) + rows
        _uiState.value = if (sections.isEmpty()) {
            HomeUiState.Empty
        } else {
            HomeUiState.Success(
                heroItems = rows.flatMap { it.items }.filter { it.backdropUrl != null }.distinctBy { it.id }.take(HERO_POOL_SIZE),
                sections = sections,
            )
        }
        pickedPool = rows.flatMap { it.items }.distinctBy { it.id }
        pickedRequests.value++
    }

    /** The Continue Watching row for [entries] (newest first), or null when there are none. */
    fun toHomeSectionOrNull(entries: List<ContinueWatchingEntry>): HomeSection? {
        if (entries.isEmpty()) return null
        val items = entries.map { entry ->
            Content(
                id = entry.contentId,
                type = entry.contentType,
                title = entry.title,
                posterUrl = entry.posterUrl,
                backdropUrl = entry.backdropUrl,
                providerId = entry.providerId,
                watchProgress = WatchProgress(
                    fraction = if (entry.durationMs > 0) (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f) else 0f,
                    seasonNumber = entry.seasonNumber,
                    episodeNumber = entry.episodeNumber,
                ),
            )
        }
        return HomeSection(CONTINUE_WATCHING_SECTION_ID, "Continue Watching", items, RowStyle.CONTINUE_WATCHING)
    }

    /** Adds [content] to my list, or takes it off when it is there. */
    fun toggleMyList(content: Content) {
        viewModelScope.launch { MyListToggle(this@HomeViewModel, content)() }
    }

    /** The YouTube id of [content]'s trailer, from its meta (the full one when the card has none), or null. */
    suspend fun findTrailer(content: Content): String? = content.trailerId
        ?: content.providerId?.let { loadDetails(ProviderRegistry.activeProviders(), it, content.type, content.id)?.trailerId }

    /** What Picked for you would be computed from now; equal keys mean nothing changed. */
    private suspend fun pickedInputs(): PickedInputs {
        val movies = pickedPool
        val saved = myListRepository.items.first()
        // Likes and dislikes tune the picks with Plus only.
        val rated = if (container.plusRepository.status.value.active) feedbackEntries else emptyMap()
        val savedById = saved.associateBy { it.id }
        val interactions = interactionsOf(
            (rated.keys + savedById.keys).map { id ->
                InteractionInput(
                    id = id,
                    title = rated[id]?.title ?: savedById[id]?.title.orEmpty(),
                    feedback = rated[id]?.feedback,
                    completed = id in watchedIds,
                    inWatchlist = id in savedById,
                )
            },
        )
        val refs = savedById.mapValues { (id, item) -> MovieRef(id, item.providerId, item.contentType) } +
            rated.mapValues { (id, entry) -> MovieRef(id, entry.providerId, entry.type) }
        val excludeIds = dismissedIds + watchedIds + feedbackEntries.keys + savedById.keys +
            continueWatchingSection?.items.orEmpty().map { it.id }
        val guest = container.guestGate.isGuest.value
        val key = listOf(
            guest.toString(),
            movies.joinToString(",") { it.id },
            interactions.joinToString(",") { "${it.id}:${it.kind}" },
            excludeIds.sorted().joinToString(","),
        ).joinToString("|")
        return PickedInputs(key, movies, interactions, excludeIds, refs)
    }

    /** The Picked for you row for [inputs]: personal picks only, or null. */
    private suspend fun loadPicked(inputs: PickedInputs): HomeSection? {
        if (inputs.movies.isEmpty() || inputs.interactions.isEmpty()) return null
        val loader = PickedResultLoader(this, ProviderRegistry.activeProviders())
        val pickedState = container.pickedStateRepository
        val result = try {
            recommend(
                EngineInput(
                    interactions = inputs.interactions,
                    excludeIds = inputs.excludeIds,
                    pool = inputs.movies.map { Candidate(it.id, it.title, it.providerId, it.genres.map { g -> g.name }, it.rating, it.type) },
                    interactionRefs = inputs.refs,
                    loadFeatures = { refs, limit -> loader(refs, limit) },
                    seed = Random.nextInt(),
                    previousShown = pickedState.previousShown(),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The best-rated fallback is no pick for this user; the add-on rows show those already.
        if (result !is EngineResult.Personal) return null
        val byId = inputs.movies.associateBy { it.id }
        val items = result.items.mapNotNull { pick -> byId[pick.id]?.copy(recommendReason = pick.reason) }
        if (items.isEmpty()) return null
        pickedState.recordShown(items.map { it.id })
        return HomeSection(PICKED_SECTION_ID, "Picked for you", items)
    }

    private companion object {
        const val CONTINUE_WATCHING_SECTION_ID = "continue_watching"
        const val PICKED_SECTION_ID = "picked_for_you"
    }
}
