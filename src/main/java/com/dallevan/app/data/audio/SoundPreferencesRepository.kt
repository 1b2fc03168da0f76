/*
 * Keeps the sound settings as one JSON string in a preferences DataStore and exposes them as a
 * StateFlow. Reads decode that string and fall back to the defaults when the key is missing or
 * decoding fails. Writes clamp the volume and replace the whole stored value, which the flow then
 * emits again.
 */
package com.dallevan.app.data.audio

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
import kotlinx.serialization.json.Json

/**
 * The delegate gives one shared DataStore per process for this file name, reached through the
 * application context below.
 */
private val Context.soundPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_sound_preferences")

/** Stores the [SoundPreferences] as JSON; unreadable or missing data reads as the defaults. */
class SoundPreferencesRepository(context: Context) {
    private val store = context.applicationContext.soundPreferencesDataStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }

    // Holds the defaults until the first DataStore read arrives; ignoreUnknownKeys lets JSON with
    // extra fields still decode.
    val preferences: StateFlow<SoundPreferences> = store.data
        .map { prefs -> prefs[KEY]?.let { runCatching { json.decodeFromString(SoundPreferences.serializer(), it) }.getOrNull() } ?: SoundPreferences() }
        .stateIn(scope, SharingStarted.Eagerly, SoundPreferences())

    /** [volume] runs from 0 (silent) to 1. */
    suspend fun setNavigationVolume(volume: Float) {
        // Example: 1.4 is stored as 1.0 and -0.2 as 0.0, each write overwriting the previous JSON
        // entirely.
        store.edit { it[KEY] = json.encodeToString(SoundPreferences.serializer(), SoundPreferences(volume.coerceIn(0f, 1f))) }
    }

    private companion object {
        val KEY = stringPreferencesKey("sound_preferences")
    }
}
