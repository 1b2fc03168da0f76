/*
 * Holds every argument of playerScreenContent and replays the call when Compose invokes it with a
 * Composer and an Int, the shape of a composable lambda with no parameters of its own. The track,
 * quality, episode, seek, progress, error and close callbacks pass through unchanged, as do mask0,
 * mask1 and mask2. All fields are fixed at construction, so a changed stream, phase or track list
 * needs a new instance.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.Composer

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.model.Stream

/** Anonymous `{ … }` lambda for player screen content. */
class PlayerScreenContentLambda(
    private val content: Content,
    private val episode: Episode?,
    private val stream: Stream?,
    private val positionMs: Long?,
    private val phase: PlaybackPhase,
    private val audioTracks: List<TrackChoice>,
    private val subtitleTracks: List<TrackChoice>,
    private val qualities: List<QualityChoice>,
    private val preferences: PlayerPreferences,
    private val onNext: ((Boolean) -> Unit),
    private val onPrevious: ((Boolean) -> Unit),
    private val onSelectAudio: ((TrackChoice) -> Unit),
    private val onSelectSubtitle: ((TrackChoice?) -> Unit),
    private val onProgress: ((Long, Long, Boolean) -> Unit),
    private val healthTracker: PlaybackHealthTracker,
    private val onError: ((String) -> Unit),
    private val onRecordExternal: ((Boolean, Boolean, String?, String) -> Unit),
    private val onClose: (() -> Unit),
    private val onFinished: (() -> Unit),
    private val onPlayEpisode: ((Int, Int) -> Unit),
    private val onSeek: ((Long) -> Unit),
    private val autoplay: Boolean,
    private val onSelectQuality: ((QualityChoice) -> Unit),
    private val mask0: Int,
    private val mask1: Int,
    private val mask2: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(p1: Composer, p2: Int): Any? {
        // Argument order must match playerScreenContent; neighbours share types, such as three
        // List parameters and several Boolean callbacks, so a swap could still compile. The
        // Composer and Int go last, after the masks.
        return playerScreenContent(content, episode, stream, positionMs, phase, audioTracks, subtitleTracks, qualities, preferences, onNext, onPrevious, onSelectAudio, onSelectSubtitle, onProgress, healthTracker, onError, onRecordExternal, onClose, onFinished, onPlayEpisode, onSeek, autoplay, onSelectQuality, mask0, mask1, mask2, p1, p2)
    }

}
