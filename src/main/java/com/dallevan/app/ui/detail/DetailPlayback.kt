package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes

/**
 * Play from the detail, as the host's play route resolves it: straight to the player when a
 * stream was chosen before for this title or episode, else to its sources. A movie has no season
 * or episode.
 */
internal fun navigateToPlayback(
    content: Content,
    providerId: String,
    seasonNumber: Int?,
    episodeNumber: Int?,
    lastStreamIdFor: (seasonNumber: Int, episodeNumber: Int) -> String?,
    onNavigate: (String) -> Unit,
) {
    val streamId = lastStreamIdFor(seasonNumber ?: 0, episodeNumber ?: 0)
    onNavigate(
        if (streamId != null) {
            MangoRoutes.player(providerId, content.type, content.id, seasonNumber, episodeNumber, streamId)
        } else {
            MangoRoutes.sources(providerId, content.type, content.id, seasonNumber, episodeNumber)
        },
    )
}
