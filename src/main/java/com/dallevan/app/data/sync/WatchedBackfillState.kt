package com.dallevan.app.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Preferences DataStore holding the watched-history backfill state.
internal val Context.watchedBackfillDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_watched_backfill_state")
