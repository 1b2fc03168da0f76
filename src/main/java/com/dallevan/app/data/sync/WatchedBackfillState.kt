package com.dallevan.app.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// Preferences DataStore holding the watched-history backfill state.
internal val Context.watchedBackfillDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_watched_backfill_state")

/** The accounts whose list was already backfilled from their watch history, so it runs once each. */
class WatchedBackfillState(context: Context) {
    private val store = context.applicationContext.watchedBackfillDataStore

    suspend fun hasRun(userId: String): Boolean = userId in store.data.first()[RAN].orEmpty()

    suspend fun markRun(userId: String) {
        store.edit { it[RAN] = it[RAN].orEmpty() + userId }
    }

    private companion object {
        val RAN = stringSetPreferencesKey("ran_users")
    }
}
