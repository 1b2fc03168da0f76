/*
 * Runs one search at a time across the active providers, waiting for a typing pause before
 * searching a changed query and searching at once when the query is submitted. Each provider runs
 * in its own async. Its partial results are written into a shared per-provider slot array under a
 * lock, then merged, filtered and published. When all providers finish, the final state is Results
 * from their returned lists, Error only if every provider failed, and NoResults otherwise. Recent
 * searches are delegated to SearchHistoryRepository.
 */
package com.dallevan.app.ui.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.blockedGenreSet
import com.dallevan.app.data.provider.withoutBlocked
import com.dallevan.app.data.search.SearchHistoryRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Searches every active provider for the query, showing each provider's partial results as they
 * come, without titles in blocked genres; keeps the recent searches.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val blockedGenresRepository = (application as DalleVanApplication).container.blockedGenresRepository
    private val history = SearchHistoryRepository(application)

    private val _uiState = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()
    val recents: StateFlow<List<String>> = history.searches

    /**
     * The running search; each new query cancels it before starting another.
     */
    private var searchJob: Job? = null

    /** Searches [query] once typing pauses; a blank query goes back to idle. */
    fun onQueryChange(query: String) = search(query, TYPING_PAUSE_MS)

    /** Searches [query] at once and records it in the recent searches. */
    fun submit(query: String) {
        rememberSearch(query)
        search(query, 0)
    }

    fun rememberSearch(query: String) {
        viewModelScope.launch { history.add(query) }
    }

    fun removeSearch(query: String) {
        viewModelScope.launch { history.remove(query) }
    }

    fun clearRecents() {
        viewModelScope.launch { history.clearAll() }
    }

    private fun search(query: String, pauseMs: Long) {
        // Cancelling before the blank check means clearing the field also stops a running search
        // and its partial updates.
        searchJob?.cancel()
        val q = query.trim()
        if (q.isEmpty()) {
            _uiState.value = SearchUiState.Idle
            return
        }
        searchJob = viewModelScope.launch {
            // 0 when submitted. Otherwise each keystroke restarts a 400 ms wait, so quickly typing
            // "abc" runs only the search for "abc".
            delay(pauseMs)
            _uiState.value = SearchUiState.Searching
            // Read once per search, so a change to the blocked genres applies from the next search
            // onward.
            val blocked = blockedGenreSet(blockedGenresRepository.effectiveGenres.value)
            val providers = ProviderRegistry.activeProviders()
            // One slot per provider: a later partial from the same provider replaces its earlier
            // one instead of adding to it.
            val found = arrayOfNulls<List<Content>>(providers.size)
            val outcomes = providers.mapIndexed { i, provider ->
                async {
                    try {
                        Result.success(provider.search(q) { partial ->
                            val merged = synchronized(found) {
                                found[i] = partial
                                found.filterNotNull().flatten()
                            }
                            // The isActive check drops partials that arrive after the search was
                            // cancelled. A null result, where everything was filtered out, leaves
                            // the previous state on screen.
                            if (isActive) results(merged, blocked)?.let { _uiState.value = it }
                        })
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation still stops the search instead of being
                        // recorded as a provider failure.
                        throw e
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
            }.awaitAll()
            // With three providers where two fail and one returns nothing, not all failed, so the
            // result is NoResults rather than Error.
            val failure = outcomes.firstNotNullOfOrNull { it.exceptionOrNull() }
            _uiState.value = results(outcomes.flatMap { it.getOrDefault(emptyList()) }, blocked)
                ?: if (failure != null && outcomes.all { it.isFailure }) {
                    SearchUiState.Error(failure.message ?: "Search failed")
                } else {
                    SearchUiState.NoResults(q)
                }
        }
    }

    /** [titles] without duplicates and blocked genres, by type; null when none is left. */
    private fun results(titles: List<Content>, blocked: Set<String>): SearchUiState.Results? {
        // distinctBy keeps the first title seen for each id, so the order of providers decides
        // which copy survives.
        val shown = titles.distinctBy { it.id }.withoutBlocked(blocked)
        if (shown.isEmpty()) return null
        return SearchUiState.Results(
            movies = shown.filter { it.type == ContentType.MOVIE },
            tvShows = shown.filter { it.type == ContentType.TV_SHOW },
        )
    }

    private companion object {
        const val TYPING_PAUSE_MS = 400L
    }
}
