package com.dallevan.app.ui.browse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Genre
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.blockedGenreSet
import com.dallevan.app.data.provider.withoutBlocked
import com.dallevan.app.data.streaming.StreamingTitlesRepository
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.data.streaming.regionOf
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds a single section for one streaming service from the active catalog
 * providers, falling back to TMDB pages for [service] when the providers run dry.
 *
 * For [service] == "netflix", a Top 10 is also fetched in the background; the first
 * load waits a short while for it so those titles can be left out of the grid.
 */
class StreamingViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    /** The streaming service id from the nav route, e.g. "netflix". */
    val service: String =
        URLDecoder.decode(savedStateHandle.get<String>("service").orEmpty(), "UTF-8")

    private val myListRepository = (application as DalleVanApplication).container.myListRepository
    private val blockedGenresRepository =
        (application as DalleVanApplication).container.blockedGenresRepository
    internal val streamingTitlesRepository =
        (application as DalleVanApplication).container.streamingTitlesRepository

    /**
     * Seeded from the current value so the first load filters blocked genres before the collector
     * runs.
     */
    internal var blocked: Set<String> = blockedGenreSet(blockedGenresRepository.effectiveGenres.value)

    internal val _uiState = MutableStateFlow<RowsBrowseUiState>(RowsBrowseUiState.Loading)
    val uiState: StateFlow<RowsBrowseUiState> = _uiState.asStateFlow()

    internal val allItems = mutableListOf<Content>()
    private val seenIds = mutableSetOf<String>()
    internal var providersSnapshot: List<CatalogProvider> = emptyList()
    private var nextPage = 1
    /** TMDB paging pointer for the fallback fetch, independent of [nextPage]. */
    private var nextTmdbPage = 1
    private var isLoadingMore = false
    private var hasMore = true
    /** Bumped on every load so a fetch that a later load superseded can tell it is stale. */
    private var loadGen = 0

    /** Only Netflix has a Top 10 strip. */
    val hasTopTen: Boolean = service == "netflix"
    internal val _topTen = MutableStateFlow<TopTenState>(
        if (hasTopTen) TopTenState.Loading else TopTenState.None
    )
    val topTen: StateFlow<TopTenState> = _topTen.asStateFlow()
    internal var topTenIds: Set<String> = emptySet()

    /**
     * True while the "Loading more…" pill should show (which is the default) —
     * goes false once we've determined there's nothing left to fetch, so the
     * bottom of the grid doesn't strand the user on "loading" forever.
     */
    private val _moreComing = MutableStateFlow(true)
    val moreComing: StateFlow<Boolean> = _moreComing.asStateFlow()

    /** Bumped on every Top 10 restart so a superseded pass can tell it is stale. */
    internal var topTenGen = 0

    /** Item IDs from the saved list; grid items with these IDs are flagged as watched. */
    internal var watchedIds: Set<String> = emptySet()

    internal companion object {
        /** How long the first load waits for the Top 10 before showing the grid anyway. */
        const val TOP_TEN_WAIT_MS = 6_000L

        /**
         * Process-wide Top 10 cache keyed by service, region and blocked genres, so it
         * survives screen entry/exit.
         */
        val topTenCache = ConcurrentHashMap<String, List<Content>>()
    }

    init {
        viewModelScope.launch {
            ProviderRegistry.providers.collect(LoadCollector(this@StreamingViewModel))
        }
        viewModelScope.launch {
            // A genre change alters the service|region|genres cache key; the collector restarts the
            // Top 10 so it re-resolves.
            blockedGenresRepository.effectiveGenres.collect(BlockedGenresCollector(this@StreamingViewModel))
        }
        viewModelScope.launch {
            myListRepository.items.collect(WatchedCollector(this@StreamingViewModel))
        }
    }

    /** Marks [content] as watched when its id is in [watchedIds]. */
    private fun withWatchedFlag(content: Content): Content =
        if (content.id in watchedIds) content.copy(watched = true) else content

    internal fun currentSection(): HomeSection {
        // Drop Top-10 titles from the main grid so they don't appear twice.
        val gridItems = allItems
            .withoutBlocked(blocked)
            .filter { it.id !in topTenIds }
            .map { withWatchedFlag(it) }
        return HomeSection(
            id = "service_$service",
            title = "", // Screen renders the service title; this label isn't shown.
            items = gridItems
        )
    }

    internal fun refreshList() {
        // Only rebuilds an already loaded, non-empty grid, so it never replaces Loading, Error or
        // the empty state.
        if (_uiState.value is RowsBrowseUiState.Loaded && allItems.isNotEmpty()) {
            _uiState.value = RowsBrowseUiState.Loaded(listOf(currentSection()))
        }
    }

    // Returns the background Top 10 job so load() can wait for it.
    internal fun startTopTen(providers: List<CatalogProvider>): Deferred<Unit> {
        val gen = ++topTenGen

        // Null when no provider lists this service; the repository then gets no provider id.
        val providerId = providers.firstOrNull { service in it.streamingServices() }?.id
        // Blocked genres are sorted so the key doesn't depend on set order; {"kids","horror"}
        // always gives a key ending ":horror,kids".
        val key = "$service:${regionOf(Locale.getDefault())}:${blocked.sorted().joinToString(",")}"

        return viewModelScope.async { loadTopTen(key, gen, providerId, providers) }
    }

    /** The first movie and TV pages of [providerId]'s listing of the service, fetched together. */
    internal suspend fun CoroutineScope.loadTopTenPages(providerId: String) =
        TopTenPairFetch(this@StreamingViewModel, providerId).fetch(this)

    /** Resolves a title's genres through its details, for picking unblocked Top 10 titles. */
    internal fun pickedFor(providers: List<CatalogProvider>, providerId: String): suspend (Content) -> List<Genre> =
        { PickedGenresFetch(providers, providerId).fetch(it) ?: it.genres }

    fun load() {
        viewModelScope.launch {
            load(ProviderRegistry.activeProviders())
        }
    }

    internal suspend fun load(providers: List<CatalogProvider>) {
        // State is reset before the empty check so a reload never mixes in items or pages from a
        // previous provider set.
        val gen = ++loadGen
        _uiState.value = RowsBrowseUiState.Loading
        providersSnapshot = providers
        nextPage = 1
        nextTmdbPage = 1
        hasMore = true
        _moreComing.value = true
        isLoadingMore = false
        allItems.clear()
        seenIds.clear()
        // With no providers, the screen goes straight to an empty section and no Top 10 is
        // started.
        if (providers.isEmpty()) {
            _uiState.value = RowsBrowseUiState.Loaded(emptyList())
            return
        }

        val topTenJob = if (hasTopTen) startTopTen(providers) else null

        // runCatching per provider keeps one failing provider from cancelling the others.
        val results = loadResults(providers, this)
        // A load started since then owns the state; this one's results are dropped.
        if (gen != loadGen) return
        var anyFailed = false
        val fresh = results
            .flatMap { result ->
                result.getOrElse {
                    anyFailed = true
                    emptyList()
                }
            }
            .distinctBy { it.id }
        allItems.addAll(fresh)
        seenIds.addAll(fresh.map { it.id })

        // Waits only when there is a grid to show. On timeout the job keeps running and its own
        // refreshList() drops Top 10 titles later.
        if (topTenJob != null && allItems.isNotEmpty()) {
            withTimeoutOrNull(TOP_TEN_WAIT_MS) { topTenJob.await() }
        }
        if (gen != loadGen) return

        // Error is shown only when nothing loaded and at least one provider failed; partial
        // failures still show what came back.
        _uiState.value = when {
            allItems.isNotEmpty() -> RowsBrowseUiState.Loaded(listOf(currentSection()))
            anyFailed -> RowsBrowseUiState.Error("Couldn't reach your installed addons. Check your connection and try again.")
            else -> RowsBrowseUiState.Loaded(emptyList())
        }
    }

    fun loadMore() {
        // isLoadingMore is set before launching, so repeated scroll triggers can't start
        // overlapping page fetches.
        if (isLoadingMore || !hasMore || providersSnapshot.isEmpty()) return
        isLoadingMore = true
        val gen = loadGen
        viewModelScope.launch {
            val page = nextPage
            val results = coroutineScope { LoadMoreResults(this@StreamingViewModel, page).load(this) }
            // A load since this fetch began reset the paging, so its page is dropped.
            if (gen != loadGen) return@launch
            // seenIds drops titles already shown on earlier pages; distinctBy drops duplicates
            // across providers within this page.
            var fresh = results
                .flatMap { result -> result.getOrElse { emptyList() } }
                .filter { it.id !in seenIds }
                .distinctBy { it.id }

            // Providers ran dry: page through TMDB for this service, up to 4 pages.
            var exhausted = false
            if (fresh.isEmpty()) {
                val providerId = providersSnapshot.firstOrNull { it.streamingServices().contains(service) }?.id
                var attempts = 0
                // Tries at most 4 TMDB pages per loadMore call, and none when no provider lists
                // the service.
                while (attempts < 4 && fresh.isEmpty() && providerId != null) {
                    attempts++
                    val tmdbPage = nextTmdbPage
                    val (movies, shows) = loadMorePages(this@StreamingViewModel, tmdbPage, providerId)
                    if (gen != loadGen) return@launch
                    // Neither kind is available, so stop without advancing nextTmdbPage; fresh
                    // stays empty and hasMore becomes false.
                    if (!movies.available && !shows.available) break
                    nextTmdbPage++
                    fresh = interleaveTwo(movies.items, shows.items)
                        .filter { it.id !in seenIds }
                        .distinctBy { it.id }
                    // The last TMDB page has been reached. Its items are still added below, but
                    // hasMore is then cleared so no further fetch is tried.
                    if (tmdbPage >= maxOf(movies.totalPages, shows.totalPages)) {
                        exhausted = true
                        break
                    }
                }
            }

            if (fresh.isEmpty()) {
                hasMore = false
            } else {
                // nextPage advances even when the items came from the TMDB fallback, so provider
                // paging keeps moving forward.
                nextPage++
                allItems.addAll(fresh)
                seenIds.addAll(fresh.map { it.id })
                _uiState.value = RowsBrowseUiState.Loaded(listOf(currentSection()))
                if (exhausted) hasMore = false
            }
            // Keeps the "Loading more…" pill in step with hasMore after every attempt.
            _moreComing.value = hasMore
            isLoadingMore = false
        }
    }

    /**
     * Alternates items, then appends the longer list's tail: [m1, m2, m3] and [s1] give [m1, s1,
     * m2, m3].
     */
    private fun <T> interleaveTwo(a: List<T>, b: List<T>): List<T> {
        val out = ArrayList<T>(a.size + b.size)
        for (i in 0 until maxOf(a.size, b.size)) {
            a.getOrNull(i)?.let { out.add(it) }
            b.getOrNull(i)?.let { out.add(it) }
        }
        return out
    }
}
