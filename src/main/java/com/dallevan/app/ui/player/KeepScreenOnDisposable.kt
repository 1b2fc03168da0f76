/*
 * Turns off the view's keep-screen-on flag when the Compose effect that owns it is disposed.
 */
package com.dallevan.app.ui.player

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
