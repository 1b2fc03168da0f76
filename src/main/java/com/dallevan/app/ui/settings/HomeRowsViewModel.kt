package com.dallevan.app.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.provider.HomeRowPreferences
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.inUserOrder
import com.dallevan.app.data.provider.orderKeepingServices
import com.dallevan.app.data.provider.reorderWithin
import com.dallevan.app.data.provider.withServiceOrder
import com.dallevan.app.data.provider.withServiceVisible
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

/** One add-on's Home rows, as its catalogs give them. */
data class HomeRowsAddon(val providerId: String, val name: String, val rows: List<HomeSection>)

sealed interface HomeRowsUiState {
    data object Loading : HomeRowsUiState
    data object NoAddons : HomeRowsUiState
    /** [rows]: every add-on's rows; [addons]: the same rows by add-on. */
    data class Loaded(val rows: List<HomeSection>, val addons: List<HomeRowsAddon>) : HomeRowsUiState
}

/** A line of a Home rows page: a row or a streaming tile, and whether Home shows it. */
data class ListEntry(val id: String, val title: String, val on: Boolean)

/**
 * The Home rows settings: the rows of the enabled add-ons and the streaming tiles, shown, hidden
 * and ordered through the [HomeRowPreferences].
 */
class HomeRowsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = (app as DalleVanApplication).container.homeRowPreferencesRepository

    val preferences: StateFlow<HomeRowPreferences> = repository.preferences

    private val _uiState = MutableStateFlow<HomeRowsUiState>(HomeRowsUiState.Loading)
    val uiState: StateFlow<HomeRowsUiState> = _uiState.asStateFlow()

    /** The streaming services the add-ons have tiles for, hidden ones included, in Home's order. */
    val services: StateFlow<List<String>> = combine(ProviderRegistry.providers, repository.preferences) { providers, prefs ->
        inUserOrder(ProviderRegistry.streamingServices(providers), prefs.order)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        inUserOrder(ProviderRegistry.streamingServices(ProviderRegistry.activeProviders()), repository.preferences.value.order),
    )

    init {
        viewModelScope.launch {
            ProviderRegistry.providers.collectLatest { providers ->
                if (providers.isEmpty()) {
                    _uiState.value = HomeRowsUiState.NoAddons
                    return@collectLatest
                }
                // Each add-on sends its rows in batches; an add-on that fails gives none.
                val addons = coroutineScope {
                    providers.map { provider ->
                        async {
                            val rows = runCatching { provider.getHomeSections().toList().flatten() }.getOrDefault(emptyList())
                            HomeRowsAddon(provider.id, provider.name, rows)
                        }
                    }.awaitAll()
                }
                _uiState.value = HomeRowsUiState.Loaded(addons.flatMap { it.rows }, addons)
            }
        }
    }

    fun setServiceVisible(id: String, on: Boolean) {
        viewModelScope.launch { repository.setHiddenRows(withServiceVisible(repository.preferences.value.hiddenRowIds, id, on)) }
    }

    fun setRowVisible(id: String, on: Boolean) {
        val hidden = repository.preferences.value.hiddenRowIds
        viewModelScope.launch { repository.setHiddenRows(if (on) hidden - id else hidden + id) }
    }

    /** Moves service [id] to [targetIndex] of [subset] (services in Home's order). */
    fun moveServiceWithin(full: List<String>, subset: List<String>, id: String, targetIndex: Int) {
        val moved = reorderWithin(full, subset, id, targetIndex - subset.indexOf(id)) ?: return
        viewModelScope.launch { repository.setRowOrder(withServiceOrder(repository.preferences.value.order, moved)) }
    }

    /** Moves row [id] to [targetIndex] of [subset] (one add-on's rows), within Home's [full] order. */
    fun moveRowWithin(full: List<String>, subset: List<String>, id: String, targetIndex: Int) {
        val moved = reorderWithin(full, subset, id, targetIndex - subset.indexOf(id)) ?: return
        viewModelScope.launch { repository.setRowOrder(orderKeepingServices(moved, repository.preferences.value.order)) }
    }
}
