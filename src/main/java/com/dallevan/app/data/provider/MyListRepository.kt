package com.dallevan.app.data.provider

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.model.Content
import com.dallevan.app.util.Iso8601
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.myListDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_my_list")

/**
 * The user's list, newest first. Local changes are announced on [changes] for the sync.
 */
class MyListRepository(context: Context) {
    private val store = context.applicationContext.myListDataStore
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(SavedListItem.serializer())
    private val _changes = MutableSharedFlow<WatchlistChange>(extraBufferCapacity = 64)

    val items: Flow<List<SavedListItem>> = store.data.map { decode(it[KEY]) }

    /** Changes made on this device (toggles), for the watchlist sync to upload. */
    val changes: SharedFlow<WatchlistChange> = _changes.asSharedFlow()

    /** Adds [content] to the list, or removes it when it is already there. */
    suspend fun toggle(content: Content) {
        val now = Iso8601.format(System.currentTimeMillis())
        val present = items.first().any { it.id == content.storageId }
        val change = if (present) {
            WatchlistChange.Removed(content.providerId.orEmpty(), content.storageId, content.type, now)
        } else {
            WatchlistChange.Added(
                SavedListItem(content.storageId, content.providerId.orEmpty(), content.type, content.title, content.posterUrl, content.watched, now),
            )
        }
        apply(change)
        _changes.emit(change)
    }

    /** Applies a change without announcing it (pulled from the server, or the watched backfill). */
    suspend fun apply(change: WatchlistChange) {
        store.edit { prefs ->
            val list = decode(prefs[KEY])
            prefs[KEY] = json.encodeToString(serializer, when (change) {
                is WatchlistChange.Added -> listOf(change.item) + list.filter { it.id != change.item.id }
                is WatchlistChange.Removed -> list.filter { it.id != change.contentId }
            })
        }
    }

    /** Replaces the whole list, as after a pull from the server. */
    suspend fun replaceAll(items: List<SavedListItem>) {
        store.edit { it[KEY] = json.encodeToString(serializer, items) }
    }

    suspend fun clearAll() {
        store.edit { it.remove(KEY) }
    }

    private fun decode(raw: String?): List<SavedListItem> =
        raw?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private companion object {
        val KEY = stringPreferencesKey("items")
    }
}
