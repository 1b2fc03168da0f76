package com.dallevan.app.data.addon

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.model.InstalledAddon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Private DataStore holding the installed addons. The delegate keeps it a single instance
 * per process for the "mango_addons" file.
 */
private val Context.addonDataStore by preferencesDataStore(name = "mango_addons")

private val ADDONS_KEY = stringPreferencesKey("addons")

private val addonListSerializer = ListSerializer(InstalledAddon.serializer())

/**
 * The add-ons the user installed, in their order. Local edits are announced on [changes]
 * so they can be synced; [replaceAll] takes a list from the server without announcing it.
 */
class AddonRepository(
    context: Context,
    private val client: StremioAddonClient = StremioAddonClient(),
) {
    private val store = context.applicationContext.addonDataStore
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val installedAddons: StateFlow<List<InstalledAddon>> = store.data
        .map { prefs -> prefs[ADDONS_KEY]?.let { runCatching { json.decodeFromString(addonListSerializer, it) }.getOrNull() }.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _changes = MutableSharedFlow<AddonChange>(extraBufferCapacity = 64)
    val changes: SharedFlow<AddonChange> = _changes

    /** Fetches the manifest at [manifestUrl] and adds the add-on (or updates it in place). */
    suspend fun install(manifestUrl: String): InstalledAddon {
        val addon = InstalledAddon(manifestUrl, client.fetchManifest(manifestUrl))
        update { list ->
            val index = list.indexOfFirst { it.manifestUrl == manifestUrl }
            if (index < 0) list + addon else list.toMutableList().also { it[index] = addon }
        }
        return addon
    }

    suspend fun setEnabled(manifestUrl: String, enabled: Boolean) =
        update { list -> list.map { if (it.manifestUrl == manifestUrl) it.copy(enabled = enabled) else it } }

    suspend fun removeAddon(manifestUrl: String) {
        update { list -> list.filterNot { it.manifestUrl == manifestUrl } }
        _changes.tryEmit(AddonChange.Removed(manifestUrl))
    }

    /** Replaces the whole list (as pulled from the server); no change is announced. */
    suspend fun replaceAll(addons: List<InstalledAddon>) {
        store.edit { it[ADDONS_KEY] = json.encodeToString(addonListSerializer, addons) }
    }

    suspend fun clearAll() {
        store.edit { it.remove(ADDONS_KEY) }
    }

    /** Writes the edited list and announces each add-on that differs as an upsert with its position. */
    private suspend fun update(change: (List<InstalledAddon>) -> List<InstalledAddon>) {
        var before = emptyList<InstalledAddon>()
        var after = emptyList<InstalledAddon>()
        store.edit { prefs ->
            before = prefs[ADDONS_KEY]?.let { json.decodeFromString(addonListSerializer, it) }.orEmpty()
            after = change(before)
            prefs[ADDONS_KEY] = json.encodeToString(addonListSerializer, after)
        }
        after.forEachIndexed { index, addon ->
            if (addon !in before) _changes.tryEmit(AddonChange.Upserted(addon, index))
        }
    }
}
