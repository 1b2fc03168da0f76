package com.dallevan.app.ui.genres

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.blockedGenreSet
import com.dallevan.app.data.provider.withoutBlockedNames
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Years in the genre list extend back to at least this year; the upper bound
 * is the newest year present in the provider data.
 */
private const val GENRE_LIST_MIN_YEAR: Int = 2016

class GenresViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application must be a DalleVanApplication; any other type throws ClassCastException here.
     */
    private val blockedGenresRepository: BlockedGenresRepository =
        (application as DalleVanApplication).container.blockedGenresRepository

    private val _uiState = MutableStateFlow<GenresUiState>(GenresUiState.Loading)
    val uiState: StateFlow<GenresUiState> = _uiState.asStateFlow()

    /** Raw, unfiltered genre list from the providers; null when there are none. */
    private var allGenres: List<String>? = null

    init {
        // Reload whenever the provider list changes.
        viewModelScope.launch {
            ProviderRegistry.providers.collect { list -> load(list) }
        }
        // Re-publish whenever the effective blocked-genre list changes, so the
        // filter applies immediately.
        viewModelScope.launch {
            blockedGenresRepository.effectiveGenres.collect { publish() }
        }
    }

    /** Re-derives [_uiState] from the cached raw genres + current block list. */
    internal fun publish() {
        // Nothing is cached before the first load or while there are no providers, so a block-list
        // change then leaves Loading or NoAddons untouched.
        val raw = allGenres ?: return
        val blocked = blockedGenreSet(blockedGenresRepository.effectiveGenres.value)
        val visible = withoutBlockedNames(raw, blocked)
        _uiState.value = GenresUiState.Loaded(visible)
    }

    private suspend fun load(providers: List<CatalogProvider>) {
        if (providers.isEmpty()) {
            // Cleared so a later block-list change cannot republish genres from an earlier
            // provider list.
            allGenres = null
            _uiState.value = GenresUiState.NoAddons
            return
        }
        _uiState.value = GenresUiState.Loading

        // Genre detection: union of getAvailableGenres() from every provider;
        // a provider that fails is skipped.
        val union = LinkedHashSet<String>()
        providers.forEach { provider ->
            runCatching { provider.getAvailableGenres() }
                .getOrNull()?.let { union.addAll(it) }
        }

        // Pull year-like entries (1900..2100) out so they can be placed and
        // sorted apart from the regular genre names.
        val (years, rest) = union.partition { it.toIntOrNull() in 1900..2100 }

        val regularSorted = rest.sorted()
        val yearsSorted: List<String> = if (years.isNotEmpty()) {
            // Every entry parses, since partition kept only numbers; min() and max() cannot throw
            // because years is non-empty.
            val yearInts = years.mapNotNull { it.toIntOrNull() }
            // Gaps are filled, and the range reaches down to GENRE_LIST_MIN_YEAR even if no
            // provider reports it: years {2020, 2023} give 2023 down to 2016, eight entries.
            val min = minOf(yearInts.min(), GENRE_LIST_MIN_YEAR)
            val max = yearInts.max()
            // Descending: newest year first, oldest last.
            (max downTo min).map { it.toString() }
        } else {
            emptyList()
        }

        allGenres = regularSorted + yearsSorted // regular first, years last.
        publish()
    }
}
