package com.dallevan.app.data.audio

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, so readers must handle having no player provided.
 */
val LocalUiSoundPlayer = staticCompositionLocalOf<UiSoundPlayer?> { null }

/**
 * Plays the UI sounds through the system's own sound effects, at the navigation volume of the
 * [SoundPreferences]; a volume of 0 plays nothing.
 */
class UiSoundPlayer(context: Context, private val preferences: SoundPreferencesRepository) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun playNav() = play(AudioManager.FX_KEY_CLICK)

    fun playBack() = play(if (Build.VERSION.SDK_INT >= 33) AudioManager.FX_BACK else AudioManager.FX_KEYPRESS_RETURN)

    private fun play(effect: Int) {
        val volume = preferences.preferences.value.navigationVolume
        if (volume > 0f) audioManager.playSoundEffect(effect, volume)
    }
}
