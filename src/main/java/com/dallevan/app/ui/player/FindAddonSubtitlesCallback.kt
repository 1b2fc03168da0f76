/*
 * Wraps PlayerViewModel.findAddonSubtitles as a suspend (String?) -> List<AddonSubtitle>, so it
 * must be invoked from a coroutine.
 */
package com.dallevan.app.ui.player

import com.dallevan.app.data.addon.AddonSubtitle

/** Kotlin suspend Function1 implementation wrapper. */
internal class FindAddonSubtitlesCallback(
    private val viewModel: PlayerViewModel,
): suspend (String?) -> List<AddonSubtitle> {

    override suspend fun invoke(imdbId: String?): List<AddonSubtitle> {
        // A null imdbId is passed through unchanged, and findAddonSubtitles decides what it
        // returns for it.
        return viewModel.findAddonSubtitles(imdbId)
    }

}
