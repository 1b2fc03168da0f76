/*
 * Zero-argument wrapper that calls playerScreenStart with a stream, context, resolve callback,
 * phase and the error, loading and tick state holders fixed at construction. The stream may be
 * null, and onResolve has the same (Boolean, Boolean, String?, String) shape as the
 * external-player recorder.
 */
package com.dallevan.app.ui.player

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dallevan.app.data.model.Stream

/** Anonymous `{ … }` lambda for player screen start. */
class PlayerScreenStartLambda(
    private val stream: Stream?,
    private val context: Context,
    private val onResolve: ((Boolean, Boolean, String?, String) -> Unit),
    private val phase: PlaybackPhase,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val tickState: MutableIntState,
) : Function0<Any?> {

    override fun invoke(): Any? {
        return playerScreenStart(stream, context, onResolve, phase, errorState, loadingState, tickState)
    }

}
