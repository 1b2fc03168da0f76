/*
 * Keeps recent search queries in a Preferences DataStore as one newline-joined string under a
 * single key. Each edit runs inside store.edit, which reads the stored string, rebuilds the list
 * and writes it back. searches re-reads that string on every change and exposes the list as a
 * StateFlow that starts empty until the first read arrives.
 */
package com.dallevan.app.data.search

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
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

private val Context.searchHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_search_history")

/** Recent search queries, newest first, at most [MAX] of them. */
class SearchHistoryRepository(context: Context) {
    private val store = context.applicationContext.searchHistoryDataStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Started eagerly in the class's own IO scope, so the list loads from construction rather than
    // from the first collector.
    val searches: StateFlow<List<String>> = store.data
        .map { read(it) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Puts [query] first; the same query typed again in another case replaces the older one. */
    suspend fun add(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        store.edit { prefs -> write(prefs, (listOf(trimmed) + read(prefs).filterNot { it.equals(trimmed, ignoreCase = true) }).take(MAX)) }
    }

    suspend fun remove(query: String) {
        // Drops only an entry equal to query exactly, case included, unlike the case-blind match
        // in add.
        store.edit { prefs -> write(prefs, read(prefs) - query) }
    }

    suspend fun clearAll() {
        store.edit { it.remove(KEY) }
    }

    // Empty segments are filtered out, so a missing key and an empty join both read as no entries.
    private fun read(prefs: Preferences): List<String> = prefs[KEY]?.split('\n')?.filter(String::isNotEmpty).orEmpty()

    private fun write(prefs: MutablePreferences, list: List<String>) {
        prefs[KEY] = list.joinToString("\n")
    }

    private companion object {
        val KEY = stringPreferencesKey("recent_searches")
        const val MAX = 10
    }
}
