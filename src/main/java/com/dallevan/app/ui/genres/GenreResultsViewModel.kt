/*
 * Loads one genre's titles from every active provider at once and merges them into a single row,
 * then appends further pages when the screen asks. fetch calls each provider in parallel, treats a
 * failing provider as an empty list, passes the per-provider lists through interleave and drops
 * repeated ids. load resets the page counter and replaces the list. loadMore requests nextPage,
 * keeps only unseen ids, and advances the page only when something new arrived.
 */
package com.dallevan.app.ui.genres

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.ui.browse.RowsBrowseUiState
import java.net.URLDecoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** One genre's titles from every active provider, interleaved, with further pages on [loadMore]. */
class GenreResultsViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    val genre: String = URLDecoder.decode(savedStateHandle.get<String>("genre").orEmpty(), "UTF-8")

    private val _uiState = MutableStateFlow<RowsBrowseUiState>(RowsBrowseUiState.Loading)
    val uiState: StateFlow<RowsBrowseUiState> = _uiState.asStateFlow()

    /**
     * Shared by load and loadMore on viewModelScope's main dispatcher; items is exactly what the
     * row shows.
     */
    private var items: List<Content> = emptyList()
    private var nextPage = 1
    private var loadingMore = false

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Loading is shown again on every reload, so loadMore is refused until the reload
            // finishes.
            _uiState.value = RowsBrowseUiState.Loading
            nextPage = 1
            items = fetch { provider -> provider.getGenreSection(genre)?.items.orEmpty() }
            _uiState.value = RowsBrowseUiState.Loaded(listOf(HomeSection("genre_$genre", genre, items)))
        }
    }

    fun loadMore() {
        // Refuses overlapping calls, and any call made before a page is shown.
        if (loadingMore || _uiState.value !is RowsBrowseUiState.Loaded) return
        loadingMore = true
        viewModelScope.launch {
            val page = nextPage
            val seen = items.map { it.id }.toSet()
            // Ids already shown are dropped. If a page returns only ids already shown, fresh is
            // empty, nextPage stays the same, and the next call asks for that page again.
            val fresh = fetch { provider -> provider.getMoreGenreItems(genre, page) }.filter { it.id !in seen }
            if (fresh.isNotEmpty()) {
                nextPage++
                items = items + fresh
                _uiState.value = RowsBrowseUiState.Loaded(listOf(HomeSection("genre_$genre", genre, items)))
            }
            loadingMore = false
        }
    }

    private suspend fun fetch(
        call: suspend (com.dallevan.app.data.provider.CatalogProvider) -> List<Content>,
    ): List<Content> = coroutineScope {
        // Each provider runs in its own async; awaitAll returns the results in provider order for
        // interleave.
        ProviderRegistry.activeProviders().map { async { runCatching { call(it) }.getOrDefault(emptyList()) } }.awaitAll()
    }.let { interleave(it) }.distinctBy { it.id }
}
