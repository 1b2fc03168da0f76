/*
 * Shows a full-screen player whose content follows the view model's UI state: a spinner, a loading
 * screen while switching, an error screen with retry and source change, or, once ready, a torrent
 * source host that supplies the stream the player content plays. The top-level helpers act
 * directly on an ExoPlayer and on Compose state holders passed in by the caller, so they hold no
 * state of their own. Most of them end by bumping a shared interaction counter. Overlays form a
 * stack kept as a list whose last element is the top. Hold-to-seek needs `beginOrContinueHoldSeek`
 * for each key event and then `commitHoldSeek` to actually move the player.
 */
package com.dallevan.app.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.data.audio.UiSoundPlayer
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Stream
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.player.overlay.PlayerChoiceOption

internal const val FIRST_PROGRESS_REPORT_MS = 4000L
/**
 * Minimum gap between repeated key events that each add another hold-seek step.
 */
private const val HOLD_SEEK_STEP_INTERVAL_MS = 250L
private const val HOLD_SEEK_STEP_MS = 10000L
internal const val OFFER_FOCUS_DELAY_MS = 3000L
internal const val PROGRESS_REPORT_INTERVAL_MS = 15000L

@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    onChangeSource: (Int?, Int?) -> Unit,
    modifier: Modifier = Modifier,
    model: PlayerViewModel = viewModel(),
) {
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // the started state.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val phase by model.playbackPhase.collectAsStateWithLifecycle()
    val audioTracks by model.audioTracks.collectAsStateWithLifecycle()
    val subtitleTracks by model.subtitleTracks.collectAsStateWithLifecycle()
    val quality by model.qualityOptions.collectAsStateWithLifecycle()
    val prefs by model.preferences.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on the callback and the model, so the lambda keeps its identity across recompositions.
    // It reads `currentSeason` and `currentEpisode` only when it is invoked, so it passes whatever
    // values the model holds at that moment.
    val changeSource = remember(onChangeSource, model) {
        { onChangeSource(model.currentSeason, model.currentEpisode) }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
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
                // The retry reference is remembered per model, so the error screen is not handed a
                // new lambda on every recomposition.
                FullScreenErrorState(
                    message = state.message,
                    onRetry = remember(model) { model::load },
                    chooseSourceLabel = "Choose a Different Source",
                    onChooseDifferentSource = changeSource,
                )
            }

            is PlayerScreenUiState.Ready -> {
                // Remembered only while the state stays `Ready`. Leaving that branch drops the
                // flag, so it starts as false the next time playback is ready.
                val vlcBuffering = remember { mutableStateOf(false) }
                
                // Determine if we are buffering or switching
                val isBuffering = vlcBuffering.value || phase is PlaybackPhase.Buffering
                
                // The host hands the player the stream to play (a torrent's local URL once it is
                // ready), so the player is always built inside the host.
                TorrentSourceHost(
                    content = state.content,
                    episode = state.episode,
                    stream = state.stream,
                    startIndex = model.currentSeason,
                    endIndex = model.currentEpisode,
                    onChangeSource = changeSource,
                    showStallNote = isBuffering,
                ) { stream ->
                    PlayerStreamContent(
                        model,
                        state,
                        context,
                        changeSource,
                        onBack,
                        rememberUpdatedState(prefs),
                        vlcBuffering,
                        rememberUpdatedState(phase),
                        rememberUpdatedState(audioTracks),
                        rememberUpdatedState(subtitleTracks),
                        rememberUpdatedState(quality),
                    )(stream)
                }
            }
        }
    }
}

// Attaches the player listener bridge for the lifetime of the effect. The returned function
// detaches it, reports the final position, finishes the health tracker and releases the player.
internal fun bindPlayerListeners(
    onPhaseChanged: (PlaybackPhase) -> Unit,
    onTracksChanged: (Tracks) -> Unit,
    player: ExoPlayer,
    dolbyVision: DolbyVisionSwitch,
    episode: Episode?,
    content: Content,
    onPlaceholderVideo: (Boolean) -> Unit,
    onReportProgress: (Long, Long, Boolean) -> Unit,
    tracker: PlaybackHealthTracker,
): () -> Unit {
    // Episode runtime wins; the content runtime is the fallback.
    val runtimeMinutes = episode?.runtimeMinutes ?: content.runtimeMinutes
    // Episode runtime comes first; for a movie or an episode without a runtime, the content's
    // runtime is passed instead.
    val bridge = PlayerListenerBridge(
        onPhaseChanged,
        onTracksChanged,
        player,
        dolbyVision,
        runtimeMinutes,
        onPlaceholderVideo
    )
    player.addListener(bridge)
    return {
        // The disposable is built only when the returned function runs. That is also when the
        // player's current position is read for the final report.
        PlaybackContentPlayerDisposable(player, bridge, onReportProgress, tracker).dispose()
    }
}

internal fun startPlayback(
    stream: Stream,
    onPhaseChange: (PlaybackPhase) -> Unit,
    startPos: Long?,
    exoPlayer: ExoPlayer
) {
    val mediaItem = stream.toMediaItemOrNull()
    // An unplayable stream leaves the player untouched and only reports an unsupported-source
    // error phase.
    if (mediaItem == null) {
        onPhaseChange(
            PlaybackPhase.Error(
                PlaybackErrorType.UNSUPPORTED_SOURCE,
                "This source isn't a link the player can open. Try a different source."
            )
        )
        return
    }
    // A resume position is used only when it is positive. With `null` or 0, the item is set
    // without a position and starts from its default position.
    if (startPos != null) {
        if (startPos > 0) {
            exoPlayer.setMediaItem(mediaItem, startPos)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            return
        }
    }
    exoPlayer.setMediaItem(mediaItem)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
}

internal fun goToNextEpisode(
    onSelectEpisode: (Int, Int) -> Unit,
    pendingNext: NextEpisode
) {
    onSelectEpisode(pendingNext.season, pendingNext.episode)
}

internal fun bumpInteraction(state: MutableIntState) {
    // Every state-changing helper below calls this after its change, so each user action advances
    // the counter by exactly one.
    state.intValue = state.intValue + 1
}

internal fun onFocusZoneChanged(focusZone: MutableState<PlayerFocusZone>, interaction: MutableIntState, zone: PlayerFocusZone) {
    focusZone.value = zone
    bumpInteraction(interaction)
}

internal fun pushOverlay(overlayStack: MutableState<List<PlayerOverlay>>, interaction: MutableIntState, overlay: PlayerOverlay) {
    // A new list is assigned instead of changing the old one, so Compose sees the change. The same
    // overlay can be pushed twice.
    overlayStack.value = overlayStack.value + overlay
    bumpInteraction(interaction)
}

internal fun popOverlay(overlayStack: MutableState<List<PlayerOverlay>>, interaction: MutableIntState) {
    // Removes the top entry. On an empty stack `dropLast` returns an empty list, and the counter
    // is still bumped.
    overlayStack.value = overlayStack.value.dropLast(1)
    bumpInteraction(interaction)
}

/**
 * Updates the on-screen speed, the player's playback parameters and the speed stored on the
 * device, in that order.
 */
internal fun changePlaybackSpeed(exoPlayer: ExoPlayer, context: Context, speedState: MutableFloatState, interaction: MutableIntState, speed: Float) {
    speedState.floatValue = speed
    exoPlayer.playbackParameters = PlaybackParameters(speed)
    DevicePlayerPrefs.setSpeed(context, speed)
    bumpInteraction(interaction)
}

// Returns focus to the last focused control, or to the fallback requester if that is missing or fails.
internal fun focusLastControl(state: MutableState<FocusRequester?>, focusRequester: FocusRequester) {
    val lastControl = state.value
    // `requestFocus` can throw when the requester is not attached to a node, so a failure here
    // counts like having no last control. A failure of the fallback is also swallowed.
    val requested = lastControl != null && runCatching { lastControl.requestFocus() }.isSuccess
    if (!requested) {
        runCatching { focusRequester.requestFocus() }
    }
}

internal fun offerShown(
    nextEpisode: NextEpisode?,
    activeOverlay: PlayerOverlay?,
    playbackPhase: PlaybackPhase,
    offerArmed: MutableState<Boolean>,
    pendingNext: MutableState<NextEpisode?>
): Boolean {
    // The offer shows only if all of these hold: the offer is armed, a next episode exists, no
    // episode is already pending, no overlay is open, and playback is not in an error phase.
    var shown = false
    if (offerArmed.value) {
        if (nextEpisode != null) {
            if (pendingNext.value == null) {
                if (activeOverlay == null && playbackPhase !is PlaybackPhase.Error) {
                    shown = true
                }
            }
        }
    }
    return shown
}

internal fun askPlayerChoice(
    stream: Stream,
    context: Context,
    onHandoff: (Boolean, Boolean, String?, String) -> Unit,
    phase: PlaybackPhase,
    autoAsk: MutableState<Boolean>,
    overlayStack: MutableState<List<PlayerOverlay>>,
    interaction: MutableIntState,
    askedAutomatically: Boolean
) {
    // The flag records whether the prompt was opened by the app rather than by the user;
    // `playWith` reads it later.
    autoAsk.value = askedAutomatically
    val streamUrl = stream.url
    if (streamUrl != null) {
        // No external player installed: record the failed handoff before showing the choice.
        if (!hasExternalPlayer(context, streamUrl)) {
            // A reason is passed only for an automatic prompt caused by an error phase, for
            // example the error message of a failed source. A prompt the user opened passes
            // `null`.
            val fallbackReason = if (askedAutomatically) {
                (phase as? PlaybackPhase.Error)?.message
            } else {
                null
            }
            onHandoff(askedAutomatically, false, fallbackReason, "external")
        }
    }
    // The choice overlay is pushed in every case, even when the stream has no URL.
    pushOverlay(overlayStack, interaction, PlayerOverlay.CHOICE)
}

internal fun playWith(
    stream: Stream,
    phase: PlaybackPhase,
    setPreferredPlayer: (PreferredPlayer) -> Unit,
    onHandoff: (Boolean, Boolean, String?, String) -> Unit,
    openInVlc: (Long) -> Unit,
    exoPlayer: ExoPlayer,
    startPos: Long?,
    content: Content,
    episode: Episode?,
    context: Context,
    autoAsk: MutableState<Boolean>,
    overlayStack: MutableState<List<PlayerOverlay>>,
    interaction: MutableIntState,
    onPhaseChange: (PlaybackPhase) -> Unit,
    lastControlFocus: MutableState<FocusRequester?>,
    focusRequester: FocusRequester,
    option: PlayerChoiceOption
) {
    val streamUrl = stream.url
    // Without a URL nothing happens, and the choice overlay stays open.
    if (streamUrl == null) return

    val asked = autoAsk.value
    val activeReason = if (asked) {
        (phase as? PlaybackPhase.Error)?.message
    } else {
        null
    }

    when (option) {
        PlayerChoiceOption.BUILT_IN -> {
            setPreferredPlayer(PreferredPlayer.BUILT_IN)
            popOverlay(overlayStack, interaction)
            // The built-in option starts playback only when the prompt was automatic. If the user
            // opened the menu, the current playback just continues and focus goes back to the
            // control they came from.
            if (autoAsk.value) {
                startPlayback(stream, onPhaseChange, startPos, exoPlayer)
            } else {
                focusLastControl(lastControlFocus, focusRequester)
            }
        }
        PlayerChoiceOption.VLC -> {
            // This handoff is recorded as successful before the position is read and the opener is
            // called.
            onHandoff(autoAsk.value, true, activeReason, "vlc")
            setPreferredPlayer(PreferredPlayer.VLC)
            popOverlay(overlayStack, interaction)
            val resumeAtMs = exoPlayer.currentPosition
            // Resumes where the built-in player is now. If it has not advanced, the requested
            // start is used. For example, a position of 0 with a start of 90000 opens at 90000,
            // and with no start it opens at 0.
            openInVlc(if (resumeAtMs > 0L) resumeAtMs else startPos ?: 0L)
        }
        PlayerChoiceOption.EXTERNAL -> {
            // Gives a title such as "Title S2E5" for an episode, or the title alone for a movie.
            val handoffTitle = listOfNotNull(content.title, episode?.let { "S${it.seasonNumber}E${it.episodeNumber}" }).joinToString(" ")
            exoPlayer.pause()
            val launched = context.openInExternalPlayer(streamUrl, handoffTitle)
            onHandoff(autoAsk.value, launched, activeReason, "external")
            // If the launch fails, the overlay stays open so another option can be picked, and the
            // failure is still passed to the handoff callback.
            if (launched) {
                popOverlay(overlayStack, interaction)
            }
        }
    }
}

internal fun togglePlayPause(phase: PlaybackPhase, exoPlayer: ExoPlayer, playRequested: MutableState<Boolean>, feedbackShown: MutableState<Boolean>, interaction: MutableIntState) {
    // Any phase other than `Playing`, including buffering, paused or error, is treated as a
    // request to play.
    val shouldPlay = phase !is PlaybackPhase.Playing
    if (shouldPlay) {
        exoPlayer.play()
    } else {
        exoPlayer.pause()
    }
    playRequested.value = shouldPlay
    feedbackShown.value = true
    bumpInteraction(interaction)
}

// Label for the seek pill, e.g. "«« 10 seconds" or "1 min 30 s »»".
internal fun seekPillText(deltaMs: Long): String {
    // Integer division drops fractions: 500 ms shows "0 seconds". With 90000 ms, totalSeconds is
    // 90, which gives "1 min 30 s »»", or "«« 1 min 30 s" for −90000.
    val totalSeconds = kotlin.math.abs(deltaMs) / 1000
    val seekAmount = if (totalSeconds >= 60) {
        "${totalSeconds / 60} min ${totalSeconds % 60} s"
    } else {
        "$totalSeconds seconds"
    }
    return if (deltaMs < 0) "«« $seekAmount" else "$seekAmount »»"
}

/** D-pad side seeks never fly past the end or start of the current movie. */
private fun clampedSeekTarget(player: ExoPlayer, targetMs: Long): Long {
    val duration = player.duration
    // When the duration is not positive, for example not yet known, only the lower bound of 0
    // applies.
    return if (duration > 0L) targetMs.coerceIn(0L, duration) else targetMs.coerceAtLeast(0L)
}

/**
 * One-shot seek for a focused side button: jump `deltaMs`, never past the
 * end or start, and show the seek pill text for the jump.
 */
internal fun seekByClick(
    player: ExoPlayer,
    seekToast: MutableState<String?>,
    interactionTick: MutableIntState,
    deltaMs: Long,
) {
    // The target is worked out from the live position, so clicks in quick succession add up: from
    // 50000, two +10000 clicks seek to 60000 and then 70000.
    player.seekTo(clampedSeekTarget(player, player.currentPosition + deltaMs))
    seekToast.value = seekPillText(deltaMs)
    bumpInteraction(interactionTick)
}

/**
 * Hold-to-seek: a fresh press anchors at the current position and previews a single 10s
 * step; while the key is held, each repeat at least 250ms after the last one adds another
 * 10s step, clamped to the media. The player only seeks in [commitHoldSeek].
 */
internal fun beginOrContinueHoldSeek(
    player: ExoPlayer,
    seekHoldAnchorMs: MutableState<Long?>,
    seekHoldOffsetMs: MutableState<Long>,
    seekHoldLastTickAt: MutableState<Long>,
    seekToast: MutableState<String?>,
    interactionTick: MutableIntState,
    direction: Int,
    isFreshPress: Boolean,
) {
    val now = SystemClock.uptimeMillis()
    val anchor = seekHoldAnchorMs.value
    // A repeat event with no anchor, for example after a commit, is treated like a fresh press.
    if (!isFreshPress && anchor != null) {
        // Repeats that arrive sooner than the interval leave the offset unchanged but still
        // refresh the pill and the counter.
        if (now - seekHoldLastTickAt.value >= HOLD_SEEK_STEP_INTERVAL_MS) {
            seekHoldLastTickAt.value = now
            // The offset is clamped through the absolute target. From an anchor at 5000 going
            // back, the next step gives clamp(5000 − 10000 − 10000) = 0, so the offset becomes
            // −5000.
            seekHoldOffsetMs.value =
                clampedSeekTarget(player, anchor + seekHoldOffsetMs.value + direction * HOLD_SEEK_STEP_MS) - anchor
        }
    } else {
        // Fresh press: anchor at the current position and preview a single step.
        seekHoldAnchorMs.value = player.currentPosition
        // This first step is not clamped. At position 5000, going back previews "«« 10 seconds",
        // while the commit still clamps the target to 0.
        seekHoldOffsetMs.value = direction * HOLD_SEEK_STEP_MS
        seekHoldLastTickAt.value = now
    }
    seekToast.value = seekPillText(seekHoldOffsetMs.value)
    bumpInteraction(interactionTick)
}

/** Commit the accumulated hold-seek to the player once, then clear hold state. */
internal fun commitHoldSeek(
    player: ExoPlayer,
    seekHoldAnchorMs: MutableState<Long?>,
    seekHoldOffsetMs: MutableState<Long>,
) {
    val anchor = seekHoldAnchorMs.value
    // Without an anchor nothing is sought, so an extra commit or a key release without a hold is
    // harmless.
    if (anchor != null) {
        player.seekTo(clampedSeekTarget(player, anchor + seekHoldOffsetMs.value))
        // Clearing the anchor makes the next key event start a new hold from the player's new
        // position.
        seekHoldAnchorMs.value = null
        seekHoldOffsetMs.value = 0L
    }
}

/** Stores the passthrough choice and re-prepares the current item so the new audio output takes effect. */
internal fun onAudioPassthroughToggled(
    context: Context,
    audioOutputSettings: AudioOutputSettings,
    player: ExoPlayer,
    passthroughEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    passthroughEnabled.value = enabled
    DevicePlayerPrefs.setAudioPassthrough(context, enabled)
    audioOutputSettings.passthrough = enabled
    // With no current item, only the stored and in-memory settings change.
    val currentItem = player.currentMediaItem
    if (currentItem != null) {
        val position = player.currentPosition
        val playWhenReady = player.playWhenReady
        // The same item is set again at the saved position, and the earlier play-when-ready flag
        // is put back, so a paused player stays paused after the re-prepare.
        player.setMediaItem(currentItem, position)
        player.prepare()
        player.playWhenReady = playWhenReady
    }
}

/** Closes the top overlay; once none are left, focus returns to the player chrome. */
private fun onOverlayDismissed(
    overlays: MutableState<List<PlayerOverlay>>,
    interactionTick: MutableIntState,
    focusAlternateTarget: MutableState<Boolean>,
    alternateFocusRequester: FocusRequester,
    lastFocusedControl: MutableState<FocusRequester?>,
    fallbackFocusRequester: FocusRequester,
) {
    popOverlay(overlays, interactionTick)
    // Focus moves only when the last overlay closes; closing a nested overlay leaves focus inside
    // the remaining one.
    if (overlays.value.isEmpty()) {
        if (focusAlternateTarget.value) {
            // A failure to focus the alternate target is swallowed, and no fallback is tried here.
            runCatching { alternateFocusRequester.requestFocus() }
        } else {
            focusLastControl(lastFocusedControl, fallbackFocusRequester)
        }
    }
}

/** Back closes the top overlay first, then clears the flag, and only then leaves the player. */
internal fun onBackPressed(
    uiSoundPlayer: UiSoundPlayer?,
    onBack: () -> Unit,
    overlays: MutableState<List<PlayerOverlay>>,
    interactionTick: MutableIntState,
    lastFocusedControl: MutableState<FocusRequester?>,
    fallbackFocusRequester: FocusRequester,
    headerVisible: MutableState<Boolean>,
) {
    // The sound plays for every press, including the one that leaves the player.
    uiSoundPlayer?.playBack()
    if (overlays.value.isNotEmpty()) {
        popOverlay(overlays, interactionTick)
        if (overlays.value.isEmpty()) {
            // Focus is restored only after the last overlay closes, matching the dismiss path.
            focusLastControl(lastFocusedControl, fallbackFocusRequester)
        }
    } else if (headerVisible.value) {
        headerVisible.value = false
    } else {
        onBack()
    }
}
