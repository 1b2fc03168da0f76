package com.dallevan.app.data.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, since two DataStores on one file conflict.
 */
private val Context.playerPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_player_preferences"
)
