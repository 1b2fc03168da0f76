package com.dallevan.app.data.provider

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate shares one DataStore per process; a second one for this file throws.
 */
val Context.blockedGenresDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_blocked_genres")
