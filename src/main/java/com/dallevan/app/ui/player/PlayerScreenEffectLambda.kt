/*
 * Fits the DisposableEffectScope receiver shape used for a DisposableEffect body: invoke passes
 * the captured player, Dolby Vision switch, episode, content, callbacks and health tracker,
 * followed by the scope, to playerScreenEffect and returns its result as Any?.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode

/** Anonymous `{ … }` lambda for player screen effect. */
class PlayerScreenEffectLambda(
    private val onSeekRequest: ((Long) -> Unit),
    private val onStateChanged: ((PlaybackState) -> Unit),
    private val player: ExoPlayer,
    private val dolbyVisionSwitch: DolbyVisionSwitch,
    private val episode: Episode?,
    private val content: Content?,
    private val onPlaybackEvent: ((PlayerPlaybackEvent) -> Unit),
    private val onReportProgress: ((Long, Long, Boolean) -> Unit),
    private val healthTracker: PlaybackHealthTracker,
) : Function1<DisposableEffectScope, Any?> {

    override fun invoke(p1: DisposableEffectScope): Any? {
        // episode and content are both nullable and passed as they are; playerScreenEffect handles
        // the null cases.
        return playerScreenEffect(onSeekRequest, onStateChanged, player, dolbyVisionSwitch, episode, content, onPlaybackEvent, onReportProgress, healthTracker, p1)
    }

}
