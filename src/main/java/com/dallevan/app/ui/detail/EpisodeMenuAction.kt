/*
 * Long-press action for one episode: writes it into the shared menuEpisodeDelegate state,
 * replacing whatever was held there.
 */
package com.dallevan.app.ui.detail

import androidx.compose.runtime.MutableState
import com.dallevan.app.data.model.Episode

internal class EpisodeMenuAction(
    private val episode: Episode,
    private val menuEpisodeDelegate: MutableState<Episode?>,
) : () -> Unit {
    override fun invoke() {
        menuEpisodeDelegate.value = episode
    }
}
