package com.dallevan.app.ui.sources

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.app.data.model.StreamReport
import com.dallevan.app.data.player.StreamHandoff
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.loadDetails
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.ui.detail.PendingDetailCache
import com.dallevan.app.ui.player.DevicePlayerPrefs
import java.net.URLDecoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What the sources list shows: null [reports] while the add-ons are being asked. */
data class SourcesUiState(
    val reports: List<StreamReport>? = null,
    val sort: SourceSort = SourceSort.QUALITY,
) {
    /** Every add-on's streams, best first for [sort]. */
    val streams: List<Stream> = reports.orEmpty().flatMap { it.streams }.sortedFor(sort)

    /** The stream auto-select takes: the best by quality. */
    val recommendedId: String? = reports.orEmpty().flatMap { it.streams }.sortedFor(SourceSort.QUALITY).firstOrNull()?.id
}

/**
 * The sources route (sources/{providerId}/{type}/{id}/{season}/{episode}/{skipAutoSelect}?auto={auto}):
 * the streams of the title or episode from every active add-on, and the choice of one.
 */
class SourcesViewModel(
    application: Application,
    private val savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container

    private fun arg(name: String) = URLDecoder.decode(savedStateHandle.get<String>(name).orEmpty(), "UTF-8")
    val providerId: String = arg("providerId")
    val type: ContentType = if (arg("type") == ContentType.TV_SHOW.name) ContentType.TV_SHOW else ContentType.MOVIE
    val id: String = arg("id")
    val season: Int? = arg("season").toIntOrNull()
    val episode: Int? = arg("episode").toIntOrNull()

    /**
     * Auto-select is asked for (auto=true, or smart source picking is on with Plus) and not
     * skipped, as it is when the player sends the user back here.
     */
    val autoSelect: Boolean = (arg("auto") == "true" ||
        DevicePlayerPrefs.smartSourcePicking(application) && container.plusRepository.status.value.active) &&
        arg("skipAutoSelect") != "true"

    private val _content = MutableStateFlow(PendingDetailCache.get(providerId, type, id))
    val content: StateFlow<Content?> = _content.asStateFlow()

    private val _state = MutableStateFlow(SourcesUiState())
    val state: StateFlow<SourcesUiState> = _state.asStateFlow()

    val isGuest: StateFlow<Boolean> = container.guestGate.isGuest

    init {
        if (_content.value == null) {
            viewModelScope.launch { _content.value = loadDetails(ProviderRegistry.activeProviders(), providerId, type, id) }
        }
        load()
    }

    fun load() {
        _state.value = _state.value.copy(reports = null)
        viewModelScope.launch {
            val reports = ProviderRegistry.activeProviders()
                .map { provider -> async { provider.getStreamReport(type, id, season, episode) } }
                .awaitAll()
            _state.value = _state.value.copy(reports = reports)
        }
    }

    fun cycleSort() {
        _state.value = _state.value.copy(sort = _state.value.sort.next())
    }

    /** Hands [stream] to the player, remembers it for Play next time, and gives the player's route. */
    fun choose(stream: Stream): String {
        StreamHandoff.put(stream)
        container.lastSourceRepository.record(providerId, id, type, season, episode, stream.id)
        return MangoRoutes.player(providerId, type, id, season, episode, stream.id)
    }

    /** Why there is nothing to list: every add-on failed, or none had a stream. */
    fun emptyMessage(reports: List<StreamReport>): String = when {
        reports.isEmpty() -> "No add-ons are installed. Add one in Settings to find sources."
        reports.all { it.lookup is StreamLookup.Failed } -> "Your add-ons couldn't be reached."
        else -> "No sources found for this title."
    }
}
