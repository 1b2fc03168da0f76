/*
 * Passes each Media3 Tracks update to PlayerViewModel.onTracksChanged, so the view model method
 * fits a (Tracks) -> Unit slot.
 */
package com.dallevan.app.ui.player

import androidx.media3.common.Tracks

/** Kotlin Function1 implementation wrapper. */
internal class TracksChangedCallback(
    private val viewModel: PlayerViewModel,
): Function1<Tracks, Unit> {

    override fun invoke(tracks: Tracks) {
        viewModel.onTracksChanged(tracks)
    }

}
