/*
 * Stores every argument of one vlcPlayerScreen call and replays that call when invoked with a
 * composer. The replay passes the three stored changed masks together with the mask supplied at
 * invocation.
 */
package com.dallevan.app.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences

internal class VlcPlayerScreenLambda(
    private val content: Content,
    private val episode: Episode?,
    private val title: String,
    private val positionMs: Long,
    private val preferences: PlayerPreferences,
    private val onReportProgress: (Long, Long, Boolean) -> Unit,
    private val tracker: PlaybackHealthTracker,
    private val onAudioSelected: (VlcTrack) -> Unit,
    private val onSeek: (Long, Boolean) -> Unit,
    private val onSubtitleSelected: (VlcTrack) -> Unit,
    private val onRetry: () -> Unit,
    private val onNextEpisode: (NextEpisode?) -> Unit,
    private val nextEpisode: NextEpisode?,
    private val onSourceChange: (String?, Boolean) -> Unit,
    private val onClose: () -> Unit,
    private val onOpenMenu: (() -> Unit)?,
    private val modifier: Modifier,
    private val onFullscreen: ((Boolean) -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Composer, Int) -> Unit {
    /**
     * This call is positional. onAudioSelected and onSubtitleSelected share a type, as do changed,
     * changed1 and changed2, so a reordering would compile yet cross them. composerChanged is the
     * only mask taken from the caller.
     */
    override fun invoke(composer: Composer, composerChanged: Int) {
        vlcPlayerScreen(
            content,
            episode,
            title,
            positionMs,
            preferences,
            onReportProgress,
            tracker,
            onAudioSelected,
            onSeek,
            onSubtitleSelected,
            onRetry,
            onNextEpisode,
            nextEpisode,
            onSourceChange,
            onClose,
            onOpenMenu,
            modifier,
            onFullscreen,
            changed,
            changed1,
            changed2,
            composer,
            composerChanged,
        )
    }
}
