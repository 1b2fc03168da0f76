package com.dallevan.app.ui.player

/** Kotlin Function4 implementation wrapper. */
internal class RecordExternalPlayerCallback(
    private val viewModel: PlayerViewModel,
): Function4<Boolean, Boolean, String?, String, Unit> {

    override fun invoke(success: Boolean, manualFallback: Boolean, errorMessage: String?, url: String) {
        // Argument order is kept. errorMessage may be null, while url never is.
        viewModel.recordExternalPlayer(success, manualFallback, errorMessage, url)
    }

}
