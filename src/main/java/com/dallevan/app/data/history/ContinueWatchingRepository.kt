package com.dallevan.app.data.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore instance per process for this file.
 */
private val Context.continueWatchingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_continue_watching",
)
