/*
 * Persists, in a preferences DataStore, the set of user ids whose first sync is done; isDone
 * checks the stored set for an id.
 */
package com.dallevan.app.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.firstSyncDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_first_sync_state")

/** The accounts whose first sync on this device is done (the migration choice made, or not needed). */
class FirstSyncState(context: Context) {
    private val store = context.applicationContext.firstSyncDataStore

    suspend fun isDone(userId: String): Boolean = userId in store.data.first()[DONE].orEmpty()

    suspend fun markDone(userId: String) {
        // A missing key starts from an empty set, and adding an id already present leaves the set
        // unchanged.
        store.edit { it[DONE] = it[DONE].orEmpty() + userId }
    }

    private companion object {
        val DONE = stringSetPreferencesKey("done_users")
    }
}
