/*
 * Publishes the stats screen state, moving from Loading to Ready or Error, and reloads it from two
 * collectors started at construction: one fires when the plus status becomes active or paywalled,
 * the other when the reset timestamp changes after its first value while that condition holds.
 * reset only forwards to the reset repository and does not call load.
 */
package com.dallevan.app.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.plus.PlusStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StatsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException if the application is not DalleVanApplication.
     */
    private val container = (application as DalleVanApplication).container
    val plus: StateFlow<PlusStatus> = container.plusRepository.status
    val resetAtMs: StateFlow<Long?> = container.statsResetRepository.resetAtMs
    private val _state = MutableStateFlow<StatsUiState>(StatsUiState.Loading)
    val state: StateFlow<StatsUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            // Mapping to one flag with distinctUntilChanged loads only on an initial true or a
            // false-to-true change, so going from active to paywalled loads nothing.
            plus.map { it.active || it.paywall }
                .distinctUntilChanged()
                .collect { if (it) load() }
        }
        viewModelScope.launch {
            // Skip the current value; reload only when a reset happens later.
            resetAtMs.drop(1)
                .distinctUntilChanged()
                .collect {
                    // Reads the current plus value, so a reset while neither flag is set loads
                    // nothing.
                    if (plus.value.active || plus.value.paywall) load()
                }
        }
    }

    fun reset() {
        container.statsResetRepository.reset()
    }

    fun load() {
        _state.value = StatsUiState.Loading
        // A newer load (after a reset) replaces one still running, so older stats can't land last.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = try {
                val loaded = container.watchStatsRepository.load()
                StatsUiState.Ready(loaded.stats, loaded.truncated)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                StatsUiState.Error
            }
        }
    }
}
