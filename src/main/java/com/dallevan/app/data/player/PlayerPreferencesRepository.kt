/*
 * Persists the player's settings in a Preferences DataStore and publishes them as a StateFlow of
 * PlayerPreferences. Each setter writes one key, and every write makes the data flow re-emit a
 * freshly mapped object. Missing boolean keys fall back to the PlayerPreferences defaults. A
 * missing language key stays null.
 */
package com.dallevan.app.data.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.model.PlayerPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

private val Context.playerPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_player_preferences"
)

/** Stores the [PlayerPreferences]; unset values read as the defaults. */
class PlayerPreferencesRepository(context: Context) {
    // Using the application context means the store does not hold on to whichever context the
    // caller passed in.
    private val store = context.applicationContext.playerPreferencesDataStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val defaults = PlayerPreferences()

    // Eager sharing starts reading at construction. Until the first read finishes, value returns
    // the defaults, even if different values are stored.
    val preferences: StateFlow<PlayerPreferences> = store.data
        .map { prefs ->
            PlayerPreferences(
                autoplayNextEpisode = prefs[AUTOPLAY] ?: defaults.autoplayNextEpisode,
                skipIntroEnabled = prefs[SKIP_INTRO] ?: defaults.skipIntroEnabled,
                subtitlesEnabled = prefs[SUBTITLES] ?: defaults.subtitlesEnabled,
                defaultSubtitleLanguage = prefs[SUBTITLE_LANGUAGE],
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, defaults)

    suspend fun setAutoplayNextEpisode(enabled: Boolean) {
        store.edit { it[AUTOPLAY] = enabled }
    }

    suspend fun setSkipIntroEnabled(enabled: Boolean) {
        store.edit { it[SKIP_INTRO] = enabled }
    }

    suspend fun setSubtitlesEnabled(enabled: Boolean) {
        store.edit { it[SUBTITLES] = enabled }
    }

    /** Null means no language is preferred. */
    suspend fun setDefaultSubtitleLanguage(language: String?) {
        // The key is removed for null rather than storing an empty value, so an absent key is the
        // only way null is represented.
        store.edit { if (language == null) it.remove(SUBTITLE_LANGUAGE) else it[SUBTITLE_LANGUAGE] = language }
    }

    // Removes every key, so all fields read as defaults again and the language reads as null.
    suspend fun clearAll() {
        store.edit { it.clear() }
    }

    private companion object {
        val AUTOPLAY = booleanPreferencesKey("autoplay_next_episode")
        val SKIP_INTRO = booleanPreferencesKey("skip_intro_enabled")
        val SUBTITLES = booleanPreferencesKey("subtitles_enabled")
        val SUBTITLE_LANGUAGE = stringPreferencesKey("default_subtitle_language")
    }
}
