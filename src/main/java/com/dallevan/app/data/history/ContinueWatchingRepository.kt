/*
 * Stores two JSON strings in a Preferences DataStore: the Continue Watching list, and a map of
 * playback positions keyed by provider, content, season and episode. Both are decoded into
 * StateFlows that collect eagerly on an IO scope, so reads are synchronous snapshots while writes
 * suspend. Each write decodes the stored string inside store.edit, applies the change and
 * re-encodes it, so DataStore runs the edits one after another. A missing or unreadable string is
 * read as empty.
 */
package com.dallevan.app.data.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Declared at top level so that every repository instance shares one DataStore for this file name.
 */
private val Context.continueWatchingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_continue_watching",
)

/**
 * The Continue Watching row (newest first), and a cache of playback positions per episode that
 * lets the player resume where it stopped.
 */
class ContinueWatchingRepository(context: Context) {
    private val store = context.applicationContext.continueWatchingDataStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(ContinueWatchingEntry.serializer())
    private val positionsSerializer = MapSerializer(String.serializer(), Long.serializer())

    // Eagerly starts collecting at construction, so the value is an empty list until the first
    // DataStore read completes.
    val entries: StateFlow<List<ContinueWatchingEntry>> = store.data
        .map { prefs -> decode(prefs[ENTRIES]) { json.decodeFromString(listSerializer, it) }.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val positions: StateFlow<Map<String, Long>> = store.data
        .map { prefs -> decode(prefs[POSITIONS]) { json.decodeFromString(positionsSerializer, it) }.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Puts [entry] first, replacing the title's earlier entry. */
    suspend fun upsert(entry: ContinueWatchingEntry) = edit { list ->
        listOf(entry) + list.filterNot { it.providerId == entry.providerId && it.contentId == entry.contentId }
    }

    // Removes every entry with both ids, and is a no-op when none matches.
    suspend fun remove(providerId: String, contentId: String) = edit { list ->
        list.filterNot { it.providerId == providerId && it.contentId == contentId }
    }

    /** Replaces the row with the server's, as after a pull. */
    suspend fun replaceAll(entries: List<ContinueWatchingEntry>) = edit { entries.sortedByDescending { it.updatedAtMs } }

    // Drops only the row: cached positions stay until clearPositionCache runs.
    suspend fun clear() {
        store.edit { it.remove(ENTRIES) }
    }

    /** The cached position of one movie or episode, or null when none was saved. */
    fun cachedPosition(providerId: String, contentId: String, season: Int?, episode: Int?): Long? =
        positions.value[positionKey(providerId, contentId, season, episode)]

    suspend fun cachePosition(providerId: String, contentId: String, season: Int?, episode: Int?, positionMs: Long) {
        store.edit { prefs ->
            val map = decode(prefs[POSITIONS]) { json.decodeFromString(positionsSerializer, it) }.orEmpty()
            val key = positionKey(providerId, contentId, season, episode)
            // Re-inserted last, so the oldest positions are the ones dropped past the cap.
            val next = (map - key + (key to positionMs)).entries.toList().takeLast(MAX_POSITIONS).associate { it.key to it.value }
            prefs[POSITIONS] = json.encodeToString(positionsSerializer, next)
        }
    }

    suspend fun clearPositionCache() {
        store.edit { it.remove(POSITIONS) }
    }

    // When the stored list is missing or unreadable, the change receives an empty list, so the
    // stored value is overwritten rather than merged.
    private suspend fun edit(change: (List<ContinueWatchingEntry>) -> List<ContinueWatchingEntry>) {
        store.edit { prefs ->
            val list = decode(prefs[ENTRIES]) { json.decodeFromString(listSerializer, it) }.orEmpty()
            prefs[ENTRIES] = json.encodeToString(listSerializer, change(list))
        }
    }

    // Null input gives null, and any exception thrown by read also gives null.
    private fun <T> decode(raw: String?, read: (String) -> T): T? = raw?.let { runCatching { read(it) }.getOrNull() }

    // For example, a movie maps to "p|c||" and season 1 episode 3 maps to "p|c|1|3".
    private fun positionKey(providerId: String, contentId: String, season: Int?, episode: Int?) =
        "$providerId|$contentId|${season ?: ""}|${episode ?: ""}"

    private companion object {
        val ENTRIES = stringPreferencesKey("entries")
        val POSITIONS = stringPreferencesKey("positions")
        const val MAX_POSITIONS = 500
    }
}
