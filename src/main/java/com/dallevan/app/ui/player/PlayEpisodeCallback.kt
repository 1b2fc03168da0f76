package com.dallevan.app.ui.player

/** Kotlin Function2 implementation wrapper. */
internal class PlayEpisodeCallback(
    private val viewModel: PlayerViewModel,
): Function2<Int, Int, Unit> {

    override fun invoke(s: Int, e: Int) {
        // Passes s, then e. Both are Int, so a swap would still compile.
        viewModel.playEpisode(s, e)
    }

}
