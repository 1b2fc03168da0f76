/*
 * Holds the sound settings stored as JSON; navigation volume defaults to 0.5.
 */
package com.dallevan.app.data.audio

import kotlinx.serialization.Serializable

@Serializable
data class SoundPreferences(
    val navigationVolume: Float = 0.5f
)
