package com.dallevan.app.data.audio

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process; a second instance on this file fails.
 */
private val Context.soundPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_sound_preferences")
