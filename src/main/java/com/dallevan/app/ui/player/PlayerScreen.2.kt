package com.dallevan.app.ui.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Stream
import com.dallevan.app.ui.player.overlay.PlayerChoiceOption

private fun playbackContentLambda18(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda22(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda25(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda29(state: MutableState<NextEpisode?>): NextEpisode? = state.value

private fun playbackContentLambda32(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda36(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Attaches the player listener bridge for the lifetime of the effect.
private fun playbackContentLambda43Lambda42(
    onPhaseChange: (PlaybackPhase) -> Unit,
    onPositionUpdate: (Long) -> Unit,
    exoPlayer: ExoPlayer,
    dolbyVisionSwitch: DolbyVisionSwitch,
    episode: Episode?,
    content: Content,
    onStartupMeasured: (Long) -> Unit,
    onSessionEnd: (Long, Long, PlaybackHealthTracker) -> Unit,
    tracker: PlaybackHealthTracker,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Episode runtime wins; the content runtime is the fallback.
    val runtimeMinutes = episode?.runtimeMinutes ?: content.runtimeMinutes
    val bridge = PlayerListenerBridge(
        onPhaseChange,
        onPositionUpdate,
        exoPlayer,
        dolbyVisionSwitch,
        runtimeMinutes,
        onStartupMeasured
    )
    exoPlayer.addListener(bridge)
    return scope.onDispose {
        exoPlayer.removeListener(bridge)
        // The listener is removed first, so the bridge gets no further callbacks once the session
        // is reported with the player's final position and duration.
        onSessionEnd(exoPlayer.currentPosition, exoPlayer.duration, tracker)
    }
}

// Pauses playback when the host lifecycle stops.
private fun playbackContentLambda49Lambda48(
    lifecycleOwner: LifecycleOwner,
    exoPlayer: ExoPlayer,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // Only ON_STOP pauses; other lifecycle events leave playback running, and the player
            // is not released here.
            exoPlayer.pause()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose {
        // The observer is removed when the effect leaves, so it does not keep acting on this
        // player afterwards.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun playbackContentStartPlayback(
    stream: Stream,
    onPhaseChange: (PlaybackPhase) -> Unit,
    startPos: Long?,
    exoPlayer: ExoPlayer
) {
    val mediaItem = stream.toMediaItemOrNull()
    // A stream that cannot become a media item ends in an error phase, and the player is left
    // untouched.
    if (mediaItem == null) {
        onPhaseChange(
            PlaybackPhase.Error(
                PlaybackErrorType.UNSUPPORTED_SOURCE,
                "This source isn't a link the player can open. Try a different source."
            )
        )
        return
    }
    // Only a positive start position seeks. Null, 0 or a negative value starts from the item's
    // default position.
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

private fun playbackContentGoToNextEpisode(
    onSelectEpisode: (Int, Int) -> Unit,
    pendingNext: NextEpisode
) {
    onSelectEpisode(pendingNext.season, pendingNext.episode)
}

private fun playbackContentLambda54(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda57(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda60(state: MutableState<PlayerFocusZone>): PlayerFocusZone = state.value

private fun playbackContentLambda63(state: MutableIntState): Int = state.intValue

private fun playbackContentBumpInteraction(state: MutableIntState) {
    playbackContentLambda64(state, playbackContentLambda63(state) + 1)
}

private fun playbackContentOnFocusZoneChanged(focusZone: MutableState<PlayerFocusZone>, interaction: MutableIntState, zone: PlayerFocusZone) {
    playbackContentLambda61(focusZone, zone)
    playbackContentBumpInteraction(interaction)
}

private fun playbackContentLambda66(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda67(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda70(state: MutableState<List<PlayerOverlay>>): List<PlayerOverlay> = state.value

private fun playbackContentPushOverlay(overlayStack: MutableState<List<PlayerOverlay>>, interaction: MutableIntState, overlay: PlayerOverlay) {
    // New overlays are appended, so the last element is the one shown on top.
    playbackContentLambda71(overlayStack, playbackContentLambda70(overlayStack) + overlay)
    playbackContentBumpInteraction(interaction)
}

private fun playbackContentPopOverlay(overlayStack: MutableState<List<PlayerOverlay>>, interaction: MutableIntState) {
    // dropLast(1) on an empty stack returns an empty list, so an extra pop only bumps the
    // interaction count.
    playbackContentLambda71(overlayStack, playbackContentLambda70(overlayStack).dropLast(1))
    playbackContentBumpInteraction(interaction)
}

private fun playbackContentLambda73(state: MutableFloatState): Float = state.floatValue

private fun playbackContentChangePlaybackSpeed(exoPlayer: ExoPlayer, context: Context, speedState: MutableFloatState, interaction: MutableIntState, speed: Float) {
    playbackContentLambda74(speedState, speed)
    // Speed is applied to the player and also saved per device, so the saved value tracks the live
    // one.
    exoPlayer.playbackParameters = PlaybackParameters(speed)
    DevicePlayerPrefs.setSpeed(context, speed)
    playbackContentBumpInteraction(interaction)
}

private fun playbackContentLambda94(state: MutableState<FocusRequester?>): FocusRequester? = state.value

// Returns focus to the last focused control, or to the fallback requester if that is missing or fails.
private fun playbackContentFocusLastControl(state: MutableState<FocusRequester?>, focusRequester: FocusRequester) {
    val lastControl = playbackContentLambda94(state)
    // requestFocus can throw when the requester is not attached. runCatching counts a throw as a
    // failure, and a failure of the fallback is ignored.
    val requested = lastControl != null && runCatching { lastControl.requestFocus() }.isSuccess
    if (!requested) {
        runCatching { focusRequester.requestFocus() }
    }
}

private fun playbackContentOfferShown(
    nextEpisode: NextEpisode?,
    activeOverlay: PlayerOverlay?,
    playbackPhase: PlaybackPhase,
    offerArmed: MutableState<Boolean>,
    pendingNext: MutableState<NextEpisode?>
): Boolean {
    // The next-episode offer shows only when it is armed, a next episode exists, none is pending
    // yet, no overlay is open and playback is not in error.
    var shown = false
    if (playbackContentLambda32(offerArmed)) {
        if (nextEpisode != null) {
            if (playbackContentLambda29(pendingNext) == null) {
                if (activeOverlay == null && playbackPhase !is PlaybackPhase.Error) {
                    shown = true
                }
            }
        }
    }
    return shown
}

private fun playbackContentLambda101(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda102(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentAskPlayerChoice(
    stream: Stream,
    context: Context,
    onHandoff: (Boolean, Boolean, String?, String) -> Unit,
    phase: PlaybackPhase,
    autoAsk: MutableState<Boolean>,
    overlayStack: MutableState<List<PlayerOverlay>>,
    interaction: MutableIntState,
    autoAsk2: Boolean
) {
    playbackContentLambda102(autoAsk, autoAsk2)
    val streamUrl = stream.url
    if (streamUrl != null) {
        // No external player installed: record the failed handoff before showing the choice.
        if (!hasExternalPlayer(context, streamUrl)) {
            // A reason is sent only when the choice was asked automatically, and only an Error
            // phase gives one. A manual ask always reports null.
            val fallbackReason = if (autoAsk2) {
                (phase as? PlaybackPhase.Error)?.message
            } else {
                null
            }
            onHandoff(autoAsk2, false, fallbackReason, "external")
        }
    }
    // The choice overlay opens even when the stream has no URL.
    playbackContentPushOverlay(overlayStack, interaction, PlayerOverlay.PLAYER_CHOICE)
}

private fun playbackContentPlayWith(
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
    // A stream without a URL ignores the choice, and the overlay stays open.
    if (streamUrl == null) return

    val asked = playbackContentLambda101(autoAsk)
    val activeReason = if (asked) {
        (phase as? PlaybackPhase.Error)?.message
    } else {
        null
    }

    when (option) {
        PlayerChoiceOption.BUILT_IN -> {
            setPreferredPlayer(PreferredPlayer.BUILT_IN)
            playbackContentPopOverlay(overlayStack, interaction)
            // After an automatic ask, choosing the built-in player restarts playback. A manual ask
            // only returns focus to the controls.
            if (playbackContentLambda101(autoAsk)) {
                playbackContentStartPlayback(stream, onPhaseChange, startPos, exoPlayer)
            } else {
                playbackContentFocusLastControl(lastControlFocus, focusRequester)
            }
        }
        PlayerChoiceOption.VLC -> {
            onHandoff(playbackContentLambda101(autoAsk), true, activeReason, "vlc")
            setPreferredPlayer(PreferredPlayer.VLC)
            playbackContentPopOverlay(overlayStack, interaction)
            val resumeAtMs = exoPlayer.currentPosition
            // Resumes from the live position when it is past 0, else from startPos, else from 0.
            // For example, position 0 with startPos 90000 opens at 90000 ms.
            openInVlc(if (resumeAtMs > 0L) resumeAtMs else startPos ?: 0L)
        }
        PlayerChoiceOption.EXTERNAL -> {
            // For example, title "Show" with season 2, episode 5 gives "Show S2E5". Without an
            // episode the result is just the title.
            val handoffTitle = listOfNotNull(content.title, episode?.let { "S${it.seasonNumber}E${it.episodeNumber}" }).joinToString(" ")
            // The built-in player is paused before the handoff so both players do not play at
            // once.
            exoPlayer.pause()
            val launched = openInExternalPlayer(context, streamUrl, handoffTitle)
            onHandoff(playbackContentLambda101(autoAsk), launched, activeReason, "external")
            // If the launch fails, the overlay stays open so another option can be picked.
            if (launched) {
                playbackContentPopOverlay(overlayStack, interaction)
            }
        }
    }
}

private fun playbackContentLambda110(state: MutableState<String>): String = state.value

private fun playbackContentLambda114(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda115(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentLambda117(state: MutableState<Boolean>): Boolean = state.value

private fun playbackContentLambda118(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackContentTogglePlayPause(phase: PlaybackPhase, exoPlayer: ExoPlayer, playRequested: MutableState<Boolean>, feedbackShown: MutableState<Boolean>, interaction: MutableIntState) {
    // Any phase other than Playing, such as an error, counts as paused, so the toggle calls play.
    val shouldPlay = phase !is PlaybackPhase.Playing
    if (shouldPlay) {
        exoPlayer.play()
    } else {
        exoPlayer.pause()
    }
    playbackContentLambda118(playRequested, shouldPlay)
    playbackContentLambda115(feedbackShown, true)
    playbackContentBumpInteraction(interaction)
}

// Label for the seek pill, e.g. "«« 10 seconds" or "1 min 30 s »»".
private fun playbackContentSeekPillText(deltaMs: Long): String {
    // Integer division drops sub-second parts. For example, -90500 gives 90 s, shown as "«« 1 min
    // 30 s", and 999 gives "0 seconds »»".
    val totalSeconds = kotlin.math.abs(deltaMs) / 1000
    val seekAmount = if (totalSeconds >= 60) {
        "${totalSeconds / 60} min ${totalSeconds % 60} s"
    } else {
        "$totalSeconds seconds"
    }
    // A zero delta is labelled as a forward seek.
    return if (deltaMs < 0) "«« $seekAmount" else "$seekAmount »»"
}
