package com.dallevan.app.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.dallevan.app.AppContainer
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.InstalledAddon

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AddonsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Throws ClassCastException unless the application is a DalleVanApplication.
     */
    private val container: AppContainer = (app as DalleVanApplication).container
    private val repository = container.addonRepository

    /** Addons currently installed, as held by the repository. */
    val installedAddons: StateFlow<List<InstalledAddon>> = repository.installedAddons

    /** True while a manual refresh is running. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /**
     * Status message from the last manual refresh; null while none is
     * available or a refresh has just started.
     */
    private val _refreshMessage = MutableStateFlow<String?>(null)
    val refreshMessage: StateFlow<String?> = _refreshMessage

    fun setEnabled(manifestUrl: String, enabled: Boolean) {
        viewModelScope.launch { repository.setEnabled(manifestUrl, enabled) }
    }

    fun remove(manifestUrl: String) {
        viewModelScope.launch { repository.removeAddon(manifestUrl) }
    }

    /**
     * Pushes pending local changes, pulls the addon list from the server
     * and reports how many addons were added. Ignored while a refresh is
     * already running; [refreshing] goes back to false when it ends.
     */
    fun refresh() {
        // Drops a second tap while a refresh is running instead of starting a parallel sync.
        if (_refreshing.value) return
        _refreshing.value = true
        // Clears the previous result so the UI shows no old message while this run is in progress.
        _refreshMessage.value = null
        viewModelScope.launch {
            try {
                // Snapshot taken before push and pull, so the later count covers only addons that
                // arrived during this refresh.
                val beforeUrls = repository.installedAddons.value.map { it.manifestUrl }.toSet()
                // 1. Push any pending local changes first.
                container.addonSyncRepository.retryPending()
                // 2. Pull the addon list from the server.
                val ok = container.addonSyncRepository.pullFromServer()
                _refreshMessage.value = if (!ok) {
                    "Couldn't refresh. Check your connection and try again."
                } else {
                    // Counts new URLs only; removals are not subtracted. Before {a, b}, after {b,
                    // c, d} gives 2.
                    val added = repository.installedAddons.value.count { it.manifestUrl !in beforeUrls }
                    when (added) {
                        0 -> "Your addons are up to date."
                        1 -> "1 new addon added."
                        else -> "$added new addons added."
                    }
                }
            } finally {
                // In finally so the flag resets even when sync throws or the scope is cancelled.
                _refreshing.value = false
            }
        }
    }
}
