package com.dallevan.app.ui.player

/** Kotlin Function2 implementation wrapper. */
internal class PlayEpisodeCallback(
    private val viewModel: PlayerViewModel,
): Function2<Int, Int, Unit> {

    override fun invoke(season: Int, episode: Int) {
        // Passes season, then episode. Both are Int, so a swap would still compile.
        viewModel.playEpisode(season, episode)
    }

}
