/*
 * Forwards the detected flag to PlayerViewModel.onPlaceholderVideo so the view model method fits a
 * (Boolean) -> Unit slot.
 */
package com.dallevan.app.ui.player

/** Kotlin Function1 implementation wrapper. */
internal class PlaceholderVideoCallback(
    private val viewModel: PlayerViewModel,
): Function1<Boolean, Unit> {

    override fun invoke(detected: Boolean) {
        viewModel.onPlaceholderVideo(detected)
    }

}
