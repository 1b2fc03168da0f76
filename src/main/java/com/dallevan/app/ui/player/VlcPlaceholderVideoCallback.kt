/*
 * Same forwarding as PlaceholderVideoCallback: the detected flag goes to
 * PlayerViewModel.onPlaceholderVideo, but as a separate class.
 */
package com.dallevan.app.ui.player

/** Kotlin Function1 implementation wrapper. */
internal class VlcPlaceholderVideoCallback(
    private val viewModel: PlayerViewModel,
): Function1<Boolean, Unit> {

    override fun invoke(detected: Boolean) {
        viewModel.onPlaceholderVideo(detected)
    }

}
