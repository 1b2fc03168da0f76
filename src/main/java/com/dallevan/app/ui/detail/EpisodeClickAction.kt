/*
 * Binds one episode to the click callback, giving a row a no-argument action.
 */
package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Episode

internal class EpisodeClickAction(
    private val onEpisodeClick: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(episode)
    }
}
