package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.AddonRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The catalog providers of the enabled installed add-ons, in install order. */
object ProviderRegistry {
    private val _providers = MutableStateFlow<List<CatalogProvider>>(emptyList())
    val providers: StateFlow<List<CatalogProvider>> = _providers.asStateFlow()

    private var job: Job? = null

    /** Follows [addons]' installed list in [scope]; called once by the app container. */
    fun bind(addons: AddonRepository, scope: CoroutineScope) {
        job?.cancel()
        job = scope.launch {
            addons.installedAddons.collect { list ->
                _providers.value = list.filter { it.enabled }.map { StremioAddonProvider(it.manifestUrl, it.manifest) }
            }
        }
    }

    fun activeProviders(): List<CatalogProvider> = providers.value

    fun hasAnime(providers: List<CatalogProvider>): Boolean = providers.any { it.hasAnime }

    /** The services any of [providers] has catalogs for, in the app's service order. */
    fun streamingServices(providers: List<CatalogProvider>): List<String> =
        orderServices(providers.flatMap { it.streamingServices() })
}
