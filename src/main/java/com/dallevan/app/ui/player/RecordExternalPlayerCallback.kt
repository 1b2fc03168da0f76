package com.dallevan.app.ui.player

/** Kotlin Function4 implementation wrapper. */
internal class RecordExternalPlayerCallback(
    private val viewModel: PlayerViewModel,
): Function4<Boolean, Boolean, String?, String, Unit> {

    override fun invoke(autoAsked: Boolean, launched: Boolean, reason: String?, player: String) {
        // Argument order is kept. reason may be null, while player ("vlc" or "external") never is.
        viewModel.recordExternalPlayer(autoAsked, launched, reason, player)
    }

}
