/*
 * Forwards each Boolean toggle to PlayerViewModel.setSkipIntroEnabled, so it fits a (Boolean) ->
 * Unit slot.
 */
package com.dallevan.app.ui.player

/** Kotlin Function1 implementation wrapper. */
internal class SkipIntroEnabledCallback(
    private val viewModel: PlayerViewModel,
): Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        viewModel.setSkipIntroEnabled(enabled)
    }

}
