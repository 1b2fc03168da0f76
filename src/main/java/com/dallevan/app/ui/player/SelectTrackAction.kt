/*
 * Click action that calls onSelect with the one track it captured.
 */
package com.dallevan.app.ui.player

internal class SelectTrackAction(
    private val onSelect: (VlcTrack) -> Unit,
    private val track: VlcTrack,
) : () -> Unit {
    override fun invoke() {
        onSelect(track)
    }
}
