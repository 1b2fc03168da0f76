/*
 * Cleanup result for a DisposableEffect that sets keepScreenOn; disposing clears the flag on the
 * same View, letting the screen turn off again.
 */
package com.dallevan.app.ui.player

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Kotlin DisposableEffectResult implementation wrapper. */
class PlaybackContentKeepScreenOnDisposable(
    private val view: View,
): DisposableEffectResult {

    override fun dispose() {
        view.keepScreenOn = false
    }

}
