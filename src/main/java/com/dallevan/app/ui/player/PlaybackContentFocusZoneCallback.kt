/*
 * Adapts onFocusZoneChanged to a (PlayerFocusZone) -> Unit by binding the focus zone state and the
 * interaction tick state, so callers pass only the new zone.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Kotlin Function1 implementation wrapper. */
internal class PlaybackContentFocusZoneCallback(
    private val focusZoneState: MutableState<PlayerFocusZone>,
    private val interactionTickState: MutableIntState,
): Function1<PlayerFocusZone, Unit> {

    override fun invoke(zone: PlayerFocusZone) {
        onFocusZoneChanged(focusZoneState, interactionTickState, zone)
    }

}
