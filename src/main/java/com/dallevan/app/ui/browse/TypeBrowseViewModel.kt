/*
 * Loads one browse grid from every active provider in parallel and pages it further on demand.
 * load resets paging, gathers the genre options and first page, drops blocked genres, and
 * publishes one Loaded section or an Error; loadMore fetches the next page from every provider,
 * keeps only ids not yet shown and appends them. Both share items, nextPage and hasMore, and load
 * cancels any running load and loadMore so an old page never lands on a fresh list. The provider
 * registry's flow triggers a reload on each non-empty provider list it emits.
 */
package com.dallevan.app.ui.browse

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.blockedGenreSet
import com.dallevan.app.data.provider.withoutBlocked
import com.dallevan.app.data.provider.withoutBlockedNames
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One browse tab: the active providers' titles of [type] (their anime catalogs when [anime]),
 * narrowed to the selected genre, as one grid section; [loadMore] appends the next page.
 */
open class TypeBrowseViewModel(
    application: Application,
    private val type: ContentType,
    private val anime: Boolean = false,
) : AndroidViewModel(application) {
    private val blockedGenresRepository = (application as DalleVanApplication).container.blockedGenresRepository

    private val _uiState = MutableStateFlow<RowsBrowseUiState>(RowsBrowseUiState.Loading)
    val uiState: StateFlow<RowsBrowseUiState> = _uiState.asStateFlow()
    private val _selectedGenre = MutableStateFlow<String?>(null)
    val selectedGenre: StateFlow<String?> = _selectedGenre.asStateFlow()
    private val _genreOptions = MutableStateFlow<List<String>>(emptyList())
    val genreOptions: StateFlow<List<String>> = _genreOptions.asStateFlow()

    private var items: List<Content> = emptyList()
    /** Page 0 is the first load; the add-ons skip 100 titles per page. */
    private var nextPage = 1
    private var hasMore = true
    private var loadJob: Job? = null
    private var moreJob: Job? = null

    init {
        viewModelScope.launch {
            // An empty provider list is skipped, so the screen stays on Loading until providers
            // arrive; each later non-empty emission reloads from the first page.
            ProviderRegistry.providers.collect { if (it.isNotEmpty()) load() }
        }
    }

    fun selectGenre(genre: String?) {
        // Changing the genre throws away every loaded page, since load resets items and paging.
        _selectedGenre.value = genre
        load()
    }

    fun load() {
        loadJob?.cancel()
        moreJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.value = RowsBrowseUiState.Loading
            val providers = ProviderRegistry.activeProviders()
            val genre = _selectedGenre.value
            // The blocked set is read when the load starts, so a later change to blocked genres
            // applies from the next load or loadMore.
            val blocked = blockedGenreSet(blockedGenresRepository.effectiveGenres.value)
            // A provider whose genre call fails adds no genres; the merged list keeps first-seen
            // order, then blocked names are removed.
            _genreOptions.value = withoutBlockedNames(
                providers.flatMap { runCatching { genresOf(it) }.getOrDefault(emptyList()) }.distinct(),
                blocked,
            )
            // Paging resets before the fetch; loadMore is refused while the state is Loading, so
            // it cannot start on the old counters.
            nextPage = 1
            hasMore = true
            items = fetch(providers) { firstPage(it, genre) }.withoutBlocked(blocked)
            // The add-ons answer a failed catalog with no titles, so nothing at all for the
            // whole type counts as unreachable; a genre with nothing is just empty.
            _uiState.value = if (items.isEmpty() && genre == null) {
                RowsBrowseUiState.Error("Couldn't reach your installed addons. Check your connection and try again.")
            } else {
                section()
            }
        }
    }

    fun loadMore() {
        // Refused while a page is in flight, after a page brought nothing new, or unless the grid
        // is Loaded. The page and genre are taken at call time and the job uses those.
        if (moreJob?.isActive == true || !hasMore || _uiState.value !is RowsBrowseUiState.Loaded) return
        val page = nextPage
        val genre = _selectedGenre.value
        moreJob = viewModelScope.launch {
            val blocked = blockedGenreSet(blockedGenresRepository.effectiveGenres.value)
            val seen = items.map { it.id }.toSet()
            val fresh = fetch(ProviderRegistry.activeProviders()) { morePage(it, page, genre) }
                .filter { it.id !in seen }
            if (fresh.isEmpty()) {
                hasMore = false
            } else {
                nextPage = page + 1
                items = items + fresh.withoutBlocked(blocked)
                _uiState.value = section()
            }
        }
    }

    /** Every provider's answer in provider order, one failing provider counting as none. */
    private suspend fun fetch(
        providers: List<CatalogProvider>,
        call: suspend (CatalogProvider) -> List<Content>,
    ): List<Content> = coroutineScope {
        // Each provider runs in its own async and a failure becomes an empty list, so one provider
        // can't fail the whole fetch. Results are flattened in provider order and deduplicated by
        // id, keeping the first provider's copy.
        providers.map { async { runCatching { call(it) }.getOrDefault(emptyList()) } }.awaitAll()
    }.flatten().distinctBy { it.id }

    private suspend fun firstPage(provider: CatalogProvider, genre: String?): List<Content> =
        if (anime) provider.getAnimeItems(genre) else provider.getSectionsByType(type, genre).flatMap { it.items }

    private suspend fun morePage(provider: CatalogProvider, page: Int, genre: String?): List<Content> =
        if (anime) provider.getMoreAnimeItems(page, genre) else provider.getMoreItemsByType(type, page, genre)

    private suspend fun genresOf(provider: CatalogProvider): List<String> =
        if (anime) provider.animeGenres() else provider.getAvailableGenres()

    /**
     * Always a single section whose id is browse_ plus the type name, holding every item loaded so
     * far; for example, movies give browse_MOVIE and anime, built on TV_SHOW, gives
     * browse_TV_SHOW.
     */
    private fun section() = RowsBrowseUiState.Loaded(listOf(HomeSection("browse_${type.name}", "", items)))
}
