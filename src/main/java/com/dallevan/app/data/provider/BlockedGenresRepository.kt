/*
 * Stores blocked genre names as one newline-joined string in a Preferences DataStore and exposes
 * them as an eagerly collected StateFlow, which starts as an empty list. Each edit makes the store
 * emit again, and the flow splits the string back into a list.
 */
package com.dallevan.app.data.provider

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

val Context.blockedGenresDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_blocked_genres")

/**
 * Genres the user blocked; titles in them are left out of rows, browse and search.
 */
class BlockedGenresRepository(context: Context) {
    private val store = context.applicationContext.blockedGenresDataStore
    // The scope is never cancelled, so the eager collection lasts as long as the repository.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The blocked genre names, in the order they were stored. */
    val effectiveGenres: StateFlow<List<String>> = store.data
        .map { it[KEY]?.split(SEPARATOR)?.filter(String::isNotEmpty).orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    suspend fun setBlocked(genres: List<String>) {
        // distinct keeps first occurrences, so ["Horror", "Drama", "Horror"] is stored as
        // "Horror\nDrama"; an empty list stores an empty string, which reads back as an empty
        // list.
        store.edit { it[KEY] = genres.distinct().joinToString(SEPARATOR) }
    }

    suspend fun clearBlocked() {
        // With the key gone, the flow yields an empty list.
        store.edit { it.remove(KEY) }
    }

    private companion object {
        val KEY = stringPreferencesKey("blocked_genres")
        const val SEPARATOR = "\n"
    }
}
