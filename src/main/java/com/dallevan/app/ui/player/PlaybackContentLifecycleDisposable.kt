/*
 * Cleanup result for a DisposableEffect that registered a lifecycle observer: dispose removes that
 * same observer instance from the owner's lifecycle, so it stops receiving events.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Kotlin DisposableEffectResult implementation wrapper. */
class PlaybackContentLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
): DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}
