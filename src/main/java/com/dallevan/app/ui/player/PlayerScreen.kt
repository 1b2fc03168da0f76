package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.ui.components.FullScreenErrorState

private const val FIRST_PROGRESS_REPORT_MS = 4000L
private const val HOLD_SEEK_STEP_INTERVAL_MS = 250L
private const val HOLD_SEEK_STEP_MS = 10000L
private const val OFFER_FOCUS_DELAY_MS = 3000L
private const val PROGRESS_REPORT_INTERVAL_MS = 15000L

/**
 * Shows a spinner while loading, a loading screen while switching, an error screen with retry and
 * source change, and the player once ready, all on a black full-screen background.
 */
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    onChangeSource: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    model: PlayerViewModel = viewModel(),
) {
    // These flows are collected only while the lifecycle is at least STARTED, so a backgrounded
    // screen stops recomposing from them.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val phase by model.playbackPhase.collectAsStateWithLifecycle()
    val audioTracks by model.audioTracks.collectAsStateWithLifecycle()
    val subtitleTracks by model.subtitleTracks.collectAsStateWithLifecycle()
    val quality by model.qualityOptions.collectAsStateWithLifecycle()
    val prefs by model.preferences.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The lambda reads currentSeason and currentEpisode when it is invoked, not when it is
    // remembered, so the source picker always gets the episode playing at that moment.
    val changeSource = remember(onChangeSource, model) {
        { onChangeSource(model.currentSeason, model.currentEpisode) }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Copying the delegated uiState into a local lets the when branches smart-cast it, which a
        // delegated property does not allow.
        when (val state = uiState) {
            is PlayerScreenUiState.Loading -> {
                CircularProgressIndicator(
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(48.dp),
                )
            }

            is PlayerScreenUiState.Switching -> {
                PlayerLoadingScreen(
                    state.content,
                    state.episode,
                    true,
                )
            }

            is PlayerScreenUiState.Error -> {
                // Remembering the bound reference gives the error screen the same onRetry instance
                // across recompositions.
                FullScreenErrorState(
                    message = state.message,
                    onRetry = remember(model) { model::load },
                    chooseSourceLabel = "Choose a Different Source",
                    onChooseDifferentSource = changeSource,
                )
            }

            is PlayerScreenUiState.Ready -> {
                // This state is remembered inside the Ready branch, so it is dropped whenever
                // uiState leaves Ready and starts again as false on the next Ready.
                var controlsInSync by remember { mutableStateOf(false) }
                
                // Determine if we are buffering or switching
                val isBuffering = controlsInSync || phase is PlaybackPhase.Buffering
                
                // The host supplies resizeMode to the player through this content lambda, so the
                // player is always built inside the host.
                TorrentSourceHost(
                    content = state.content,
                    episode = state.episode,
                    stream = state.stream,
                    season = model.currentSeason,
                    episodeNum = model.currentEpisode,
                    onChangeSource = changeSource,
                    isTransitioning = isBuffering,
                ) { resizeMode ->
                    MpvVideoPlayer(
                        url = state.stream.url,
                        refererUrl = state.stream.refererUrl,
                        startPosMs = state.startPosMs,
                        resumeNonce = state.startPosMs,
                        resizeMode = resizeMode,
                        onPause = false,
                        onSeekRequest = null,
                        subtitleData = state.subtitleData,
                        subtitleGeneration = state.subtitleGeneration,
                        preferredAudioLang = prefs.preferredAudioLang,
                        preferredSubLang = prefs.preferredSubLang,
                        subtitleSizeIndex = prefs.subtitleSizeIndex,
                        playbackSpeed = prefs.playbackSpeed,
                        useCustomSubtitles = true,
                        controlsVisible = false,
                        showPlayOnTop = true,
                        titleHint = state.content?.title
                            ?: state.episode?.name
                            ?: state.stream.name,
                        extraHeaders = state.extraHeaders,
                        mirrorkeyMode = state.mirrorkeyMode,
                        activeUrlResetNonce = state.activeUrlResetNonce,
                        lastWorkingUrl = prefs.lastWorkingUrl,
                        onOpenSettings = { },
                        onAudioIndexChange = model::selectAudioTrack,
                        onSubtitleIndexChange = model::selectSubtitleTrack,
                        onBack = onBack,
                        onToggleResize = model::toggleResizeMode,
                        onSpeedChange = model::setSpeed,
                        onSubtitleRecommendationCommitted = model::onSubtitleRecommendationCommitted,
                        onMediaSessionChange = { _, _, _, _, _ -> },
                        onCastSession = { _, _ -> },
                        onSubtitleParsed = model::cacheSubtitleData,
                        onProgressSave = { model.onPlayerEvent(it) },
                        onStopRequest = { model.saveProgressNow() },
                        onControlsVisibilityChange = { _, _ -> },
                        onControlsSnapshot = { _, _, _, _, _, _, _, _ -> 
                            if (!controlsInSync) {
                                // The first controls snapshot flips the flag, and later snapshots
                                // leave it unchanged.
                                controlsInSync = true
                            }
                        },
                        contextContent = state.content,
                        contextEpisode = state.episode,
                    )
                }
            }
        }
    }
}
