package com.dallevan.app.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so one DataStore owns this file; renaming it loses saved state.
 */
private val Context.firstSyncDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_first_sync_state")
