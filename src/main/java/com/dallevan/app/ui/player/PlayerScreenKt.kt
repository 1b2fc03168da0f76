/*
 * Runs one playback session: a single ExoPlayer is built on first composition and kept for the
 * composable's lifetime, while effects keyed on the reported phase, the stream id and UI state
 * drive progress reports, resume handling, the next-episode offer, auto-hiding controls and focus.
 * Player events reach the caller through the bound listeners, and the code reacts to the phase and
 * track lists passed in as parameters. A root preview key handler sees every key first and
 * decides, in a fixed order, whether it goes to the next-episode offer, reveals the controls,
 * scrubs the timeline or falls through to focused controls or an open overlay. Overlays are a
 * stack of PlayerOverlay values, and only the top one is rendered.
 */
package com.dallevan.app.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.data.audio.LocalUiSoundPlayer
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.torrent.isLocalTorrentUrl
import com.dallevan.app.ui.player.overlay.AdvancedSettingsPanel
import com.dallevan.app.ui.player.overlay.AudioInfoPanel
import com.dallevan.app.ui.player.overlay.AudioTrackMenu
import com.dallevan.app.ui.player.overlay.EpisodePanel
import com.dallevan.app.ui.player.overlay.PlaybackErrorOverlay
import com.dallevan.app.ui.player.overlay.PlaybackSpeedMenu
import com.dallevan.app.ui.player.overlay.PlayerChoiceCard
import com.dallevan.app.ui.player.overlay.PlayerChoiceOption
import com.dallevan.app.ui.player.overlay.QualityMenu
import com.dallevan.app.ui.player.overlay.SettingsPanel
import com.dallevan.app.ui.player.overlay.SourceInfoPanel
import com.dallevan.app.ui.player.overlay.SubtitlesMenu
import kotlinx.coroutines.delay

/**
 * The active playback session: builds the ExoPlayer and wires its effects, progress reporting,
 * focus and key handling, the controls and the overlay panels together.
 */
@Composable
internal fun PlaybackContent(
    content: Content,
    episode: Episode?,
    stream: Stream,
    resumePositionMs: Long?,
    phase: PlaybackPhase,
    audioTracks: List<AudioTrackOption>,
    subtitleTracks: List<SubtitleTrackOption>,
    addonSubtitles: List<AddonSubtitle>,
    qualities: List<QualityOption>,
    preferences: PlayerPreferences,
    onPhaseChanged: (PlaybackPhase) -> Unit,
    onTracksChanged: (Tracks) -> Unit,
    onAutoplayNextEpisodeChanged: (Boolean) -> Unit,
    onSkipIntroChanged: (Boolean) -> Unit,
    onReportProgress: (positionMs: Long, durationMs: Long, ended: Boolean) -> Unit,
    tracker: PlaybackHealthTracker,
    onPlaceholderVideo: (Boolean) -> Unit,
    onExternalPlayerChosen: (Boolean, Boolean, String?, String) -> Unit,
    onBack: () -> Unit,
    onReloadSource: () -> Unit,
    onNextEpisode: (Int, Int) -> Unit,
    onUseVlcEngine: (Long) -> Unit,
    rememberChoice: Boolean,
    onRememberPlayer: (PreferredPlayer) -> Unit,
) {
    val context = LocalContext.current
    // Its lifecycle drives the ON_STOP pause below; a different owner re-registers the observer.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Read once; player-level settings (passthrough / Dolby Vision) are fixed when the player is built.
    val settings = remember {
        // Built once with no key, so a later passthrough change goes through
        // onAudioPassthroughToggled with this same object rather than through recomposition;
        // channel mode starts at AUTO.
        AudioOutputSettings(
            passthrough = DevicePlayerPrefs.audioPassthrough(context),
            channelMode = AudioChannelMode.AUTO,
        )
    }
    // One shared switch object goes both to buildExoPlayer and to bindPlayerListeners, so both
    // work on the same instance.
    val dolbyVisionOn = remember { DolbyVisionSwitch(enabled = true) }

    // Remembered without keys, so a new stream reuses this player and only the first stream's URL
    // decides the local-torrent flag passed to the builder; the stream.id effects below attach
    // each new source to it.
    val player = remember {
        buildExoPlayer(context, preferences, settings, dolbyVisionOn, isLocalTorrentUrl(stream.url))
    }

    // Handed to onBackPressed when Back is pressed.
    val uiSoundPlayer = LocalUiSoundPlayer.current

    // Becomes true the first time playback actually starts; hides the loading screen.
    val started = remember { mutableStateOf(false) }
    // Started is never set back to false, so after the first Playing phase any later Buffering
    // shows the small spinner instead of the full loading screen, even after a new stream is
    // attached.
    LaunchedEffect(phase) {
        if (phase is PlaybackPhase.Playing) started.value = true
    }

    // Seeded from device prefs; the remaining-time toggle updates both this state and the stored
    // pref.
    val showRemaining = remember { mutableStateOf(DevicePlayerPrefs.showRemaining(context)) }
    // Separate from settings: this state drives the switch shown in the advanced panel and is
    // updated through onAudioPassthroughToggled.
    val passthroughOn = remember { mutableStateOf(DevicePlayerPrefs.audioPassthrough(context)) }

    // Recomputed only when content or episode changes; a null result hides the offer, skips the
    // up-next card and makes OK on the offer do nothing.
    val nextEpisode = remember(content, episode) {
        nextEpisodeAfter(content.seasons, episode?.seasonNumber, episode?.episodeNumber)
    }
    // Set only when playback ends with autoplay on and cleared by the card's Go or Cancel; while
    // set, the Down-key shortcut to the offer is disabled.
    val upNext = remember { mutableStateOf<NextEpisode?>(null) }
    // Refreshed each second from offerNextEpisode; it gates both the offer card and the Down-key
    // shortcut.
    val offerNext = remember { mutableStateOf(false) }
    val offerFocusRequester = remember { FocusRequester() }
    // Mirrors whether the offer card holds focus, via its onFocusChanged; while true the root
    // handler routes OK, Left, Right and Up to offer behavior.
    val offerFocused = remember { mutableStateOf(false) }

    val view = LocalView.current
    // Keep the screen awake while the player is shown.
    DisposableEffect(view) {
        // keepScreenOn is a View flag; clearing it on dispose lets the display sleep again after
        // the player leaves.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Wire player events into the UI (phase, tracks, progress, health).
    DisposableEffect(player) {
        // Listeners are bound once per player instance, so the callbacks captured here are those
        // of the composition in which the player first appeared; the effect restarts only if the
        // player changes.
        val unbind = bindPlayerListeners(
            onPhaseChanged = onPhaseChanged,
            onTracksChanged = onTracksChanged,
            player = player,
            dolbyVision = dolbyVisionOn,
            episode = episode,
            content = content,
            onPlaceholderVideo = onPlaceholderVideo,
            onReportProgress = onReportProgress,
            tracker = tracker,
        )
        // Unbinding on dispose stops the player's events from reaching callbacks of a screen that
        // has left.
        onDispose { unbind() }
    }
    LaunchedEffect(phase) {
        // Each phase change maps to at most one tracker call; Buffering counts as paused, and
        // phases not listed are ignored.
        when (phase) {
            is PlaybackPhase.Playing -> tracker.onPlaying()
            is PlaybackPhase.Paused, is PlaybackPhase.Buffering -> tracker.onPaused()
            is PlaybackPhase.Ended -> tracker.onEnded()
            is PlaybackPhase.Error -> tracker.onError(phase.message)
            else -> Unit
        }
    }
    // Keyed on phase, so any phase change cancels the periodic loop and starts the matching
    // branch; pausing before the first delay elapses yields only the Paused branch's single
    // report.
    LaunchedEffect(phase) {
        if (phase is PlaybackPhase.Playing) {
            // First checkpoint after 4 s, then every 15 s while playing.
            delay(FIRST_PROGRESS_REPORT_MS)
            while (true) {
                // Position and duration are read fresh from the player at each tick; the loop ends
                // only when the coroutine is cancelled at a delay.
                onReportProgress(player.currentPosition, player.duration, false)
                delay(PROGRESS_REPORT_INTERVAL_MS)
            }
        } else if (phase is PlaybackPhase.Paused) {
            // One report per entry into Paused; Buffering is not reported here.
            onReportProgress(player.currentPosition, player.duration, false)
        } else if (phase is PlaybackPhase.Ended) {
            // The end report passes the duration as the position with ended set, so the caller
            // sees the item as fully watched.
            onReportProgress(player.duration, player.duration, true)
        }
    }

    // Pause playback when the screen is no longer visible (ON_STOP only; the player is not
    // released here).
    DisposableEffect(lifecycleOwner) {
        // Only ON_STOP pauses; nothing resumes on ON_START, so playback stays paused until the
        // user restarts it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing on dispose, or when the owner changes, stops this observer from pausing a
        // player after the screen has gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Attach the source once per stream; once Media3 reports a duration, drop a resume
    // position that should not be offered.
    LaunchedEffect(stream.id) {
        // Runs once per stream id, so recompositions don't reattach the source; the resume
        // position used is the one captured when the id changed.
        startPlayback(stream, onPhaseChanged, resumePositionMs, player)
        val resumeAt = resumePositionMs
        // Nothing to check when there is no positive resume point or no media item was set.
        if (resumeAt == null || resumeAt <= 0L || player.mediaItemCount <= 0) return@LaunchedEffect
        var waited = 0L
        // Media3 reports an unknown duration as a negative constant, so <= 0 means not yet known;
        // polling every 100 ms for up to 20,000 ms gives at most 200 checks.
        while (player.duration <= 0L && waited < 20_000L) {
            delay(100)
            waited += 100
        }
        // If the duration is still unknown after the wait, the position is left as startPlayback
        // set it; otherwise a false from shouldOfferResume sends playback back to the start.
        if (player.duration > 0L && !shouldOfferResume(resumeAt, player.duration)) {
            player.seekTo(0L)
        }
    }

    // Re-evaluate the next-episode offer every second.
    LaunchedEffect(phase, nextEpisode) {
        // Restarted on each phase change or new next episode, it polls the player every second in
        // every phase; with no next episode offerNextEpisode is given false.
        while (true) {
            offerNext.value = offerNextEpisode(player.currentPosition, player.duration, nextEpisode != null)
            delay(1_000)
        }
    }

    // When playback ends and autoplay is on, show the up-next card.
    LaunchedEffect(phase) {
        // The autoplay preference is read at the moment the phase becomes Ended; turning it on
        // afterwards does not raise the card for that ending.
        if (phase is PlaybackPhase.Ended && nextEpisode != null && preferences.autoplayNextEpisode) {
            // The card holds the same next episode that the offer uses.
            upNext.value = nextEpisode
        }
    }

    // Kept as a separate MutableState so onBackPressed can hide the controls; controlsVisible
    // delegates reads and writes to it within this function.
    val controlsShown = remember { mutableStateOf(false) }
    var controlsVisible by controlsShown
    // The app-level media keys act on this player while it is up.
    FeedPlaybackService(player, controlsVisible)
    // Set while the key that revealed the controls is still held, so its key-up does nothing.
    val revealingKeyHeld = remember { mutableStateOf(false) }
    // Which part of the controls has focus, set through onFocusZoneChanged; the TIMELINE zone
    // enables OK-to-scrub and Left/Right hold seeking.
    val focusZone = remember { mutableStateOf(PlayerFocusZone.NONE) }
    // A counter used as a key of the auto-hide effect, so each bump restarts the hide timer.
    val interactionTick = remember { mutableIntStateOf(0) }
    // Remote timeline transport: OK toggles adjustment, LEFT/RIGHT seek while adjusting.
    var timelineScrubbing by remember { mutableStateOf(false) }
    LaunchedEffect(focusZone.value) {
        // Leaving the timeline zone always ends scrubbing, so Left/Right move focus again when the
        // timeline is next focused.
        if (focusZone.value != PlayerFocusZone.TIMELINE) timelineScrubbing = false
    }

    // Overlay panels form a stack; the top one is shown.
    val overlayStack = remember { mutableStateOf(emptyList<PlayerOverlay>()) }
    // Null when the stack is empty; the key handler, the controls' visibility and the auto-hide
    // timer all treat null as no overlay open.
    val overlay = overlayStack.value.lastOrNull()

    val playbackSpeed = remember { mutableFloatStateOf(DevicePlayerPrefs.speed(context)) }
    // Applied again for every stream id, so the chosen speed carries over when a new source is
    // attached to the reused player.
    LaunchedEffect(stream.id) {
        player.setPlaybackParameters(PlaybackParameters(playbackSpeed.floatValue))
    }

    // An add-on subtitle chosen in the menu is side-loaded into the item, then selected once the
    // player lists it; those loaded are no longer offered after the file's tracks.
    val sideLoading = remember(stream.id) { mutableStateOf<String?>(null) }
    // Runs when the track list or the pending URL changes: once the add-on file appears among the
    // player's tracks it is selected. If it never appears, the URL stays pending until the stream
    // id changes, since sideLoading is remembered per stream.
    LaunchedEffect(subtitleTracks, sideLoading.value) {
        val loaded = sideLoading.value?.let { subtitleTracks.sideLoaded(it) } ?: return@LaunchedEffect
        // Clearing first makes the effect's next run return early, so a later track-list update
        // does not select the file again.
        sideLoading.value = null
        selectSubtitleTrack(player, loaded)
    }
    // Recomputed each composition: an add-on subtitle drops out of the add-on list once a player
    // track matches its URL.
    val addonChoices = addonSubtitles.filter { subtitleTracks.sideLoaded(it.url) == null }

    // Menus are offered only when there is more than one choice.
    val hasSubtitles = subtitleTracks.size > 1 || addonChoices.isNotEmpty()
    // Audio and subtitle menus are hidden with one or no tracks; subtitles still show while add-on
    // choices remain.
    val hasAudio = audioTracks.size > 1
    // Only options with a track group count; three options where one has a null group count as
    // two, so the menu shows.
    val hasQuality = qualities.count { it.trackGroup != null } > 1
    // These labels feed the settings panel; with no selected subtitle the label reads Off.
    val currentSubtitleLabel = subtitleTracks.firstOrNull { it.isSelected }?.label ?: "Off"
    // An empty audio list reads as not changeable, while tracks with none selected read as Auto.
    val currentAudioLabel = audioTracks.firstOrNull { it.isSelected }?.label
        ?: if (audioTracks.isEmpty()) "Can't be changed for this source here" else "Auto"
    // No selected quality reads as Auto.
    val currentQualityLabel = qualities.firstOrNull { it.isSelected }?.label ?: "Auto"

    // Focus requesters for the root and each control.
    val rootFocus = remember { FocusRequester() }
    // One requester per control lets focus return to the exact control used last.
    val backFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    val rewindFocus = remember { FocusRequester() }
    val forwardFocus = remember { FocusRequester() }
    val subtitlesFocus = remember { FocusRequester() }
    val audioFocus = remember { FocusRequester() }
    val qualityFocus = remember { FocusRequester() }
    val choosePlayerFocus = remember { FocusRequester() }
    val errorRetryFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val episodesFocus = remember { FocusRequester() }
    val timelineFocus = remember { FocusRequester() }

    // Updated by the bottom controls and top bar as focus moves; null until a control is focused,
    // and focusLastControl is given play/pause as the fallback.
    val lastControlFocus = remember { mutableStateOf<FocusRequester?>(null) }

    // Return focus to the last focused control when an overlay closes.
    LaunchedEffect(overlay) {
        // Also runs on the first composition, where controls start hidden, so nothing is focused
        // then.
        if (overlay == null && controlsVisible) {
            focusLastControl(lastControlFocus, playPauseFocus)
        }
    }

    // While the next-episode offer is shown with hidden controls, move focus to it after 3 s.
    LaunchedEffect(offerNext.value, controlsVisible, upNext.value, overlay) {
        // When the offer isn't shown or the controls are up, clearing the flag stops the root
        // handler from routing keys as if the offer held focus.
        if (!offerShown(nextEpisode, overlay, phase, offerNext, upNext) || controlsVisible) {
            offerFocused.value = false
            return@LaunchedEffect
        }
        // The wait gives the user time before focus jumps; the condition is checked again
        // afterwards because the State values it reads may have changed during the delay.
        delay(OFFER_FOCUS_DELAY_MS)
        if (offerShown(nextEpisode, overlay, phase, offerNext, upNext) && !controlsVisible) {
            // requestFocus throws when the requester is not attached to a composed node;
            // runCatching ignores that case.
            runCatching { offerFocusRequester.requestFocus() }
        }
    }

    // A player choice is offered only when the stream has a direct URL.
    val canChoosePlayer = stream.url != null

    // True when the player choice card was opened from the error overlay.
    val choiceFromError = remember { mutableStateOf(false) }

    // Shown controls take focus on the last control; hidden controls hand focus back to the root.
    LaunchedEffect(controlsVisible) {
        // Showing the controls puts focus on the last used control, or on play/pause when none was
        // recorded.
        if (controlsVisible) {
            focusLastControl(lastControlFocus, playPauseFocus)
        } else {
            // Hidden controls leave the composition, so focus moves to the focusable root to keep
            // key events flowing through its handler, and the zone resets.
            focusZone.value = PlayerFocusZone.NONE
            runCatching { rootFocus.requestFocus() }
        }
    }

    // Auto-hide the controls 4 s after the last interaction while no overlay is open.
    LaunchedEffect(controlsVisible, interactionTick.intValue, overlay) {
        // Each bump of interactionTick restarts this effect: with bumps at 0 s and 3 s the
        // controls hide at 7 s. An open overlay stops the countdown, and closing it starts a fresh
        // 4 s.
        if (controlsVisible && overlay == null) {
            delay(4_000)
            controlsVisible = false
        }
    }

    // Seek indicator text clears itself shortly after each change.
    val seekIndicatorText = remember { mutableStateOf<String?>(null) }
    // Keyed on the text: a new string restarts the 900 ms timer, while setting an equal string
    // leaves the state unchanged and the running timer continues.
    LaunchedEffect(seekIndicatorText.value) {
        if (seekIndicatorText.value != null) {
            delay(900)
            seekIndicatorText.value = null
        }
    }

    // Brief play/pause flash in the center of the screen.
    val playPauseFlashVisible = remember { mutableStateOf(false) }
    val playPauseFlashIsPlaying = remember { mutableStateOf(false) }
    // Hides the flash 700 ms after it is raised; togglePlayPause is handed both flash states.
    LaunchedEffect(playPauseFlashVisible.value) {
        if (playPauseFlashVisible.value) {
            delay(700)
            playPauseFlashVisible.value = false
        }
    }

    // Hold-to-seek state: anchor position, pending offset and the time of the last step.
    val seekAnchorMs = remember { mutableStateOf<Long?>(null) }
    // The anchor, the pending delta and the step time are handed to beginOrContinueHoldSeek on
    // key-down; commitHoldSeek receives the anchor and delta on key-up.
    val pendingSeekDeltaMs = remember { mutableStateOf(0L) }
    val lastHoldStepAtMs = remember { mutableStateOf(0L) }

    // Key-event root.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { key ->
                val native = key.nativeKeyEvent

                // Consume the key-up of the OK press that revealed the controls.
                if (revealingKeyHeld.value &&
                    (key.key == Key.DirectionCenter || key.key == Key.Enter || key.key == Key.NumPadEnter)
                ) {
                    // Every OK event is consumed while the flag is set, including auto-repeat
                    // key-downs from holding it; only the key-up clears the flag.
                    if (key.type == KeyEventType.KeyUp) revealingKeyHeld.value = false
                    return@onPreviewKeyEvent true
                }

                // Media keys are handled before the overlay check, so they work with menus open
                // and never reach focused controls.
                if (key.key == Key.MediaPlayPause || key.key == Key.MediaPlay || key.key == Key.MediaPause) {
                    if (key.type == KeyEventType.KeyDown) {
                        val isPlaying = phase is PlaybackPhase.Playing
                        // Play while already playing, or Pause while not playing, is consumed
                        // without a toggle; PlayPause always toggles.
                        val targetIsPlay = key.key == Key.MediaPlay && !isPlaying
                        val targetIsPause = key.key == Key.MediaPause && isPlaying
                        if (key.key == Key.MediaPlayPause || targetIsPlay || targetIsPause) {
                            togglePlayPause(phase, player, playPauseFlashIsPlaying, playPauseFlashVisible, interactionTick)
                        }
                    }
                    return@onPreviewKeyEvent true
                }

                // Applies only while the offer card holds focus; Down and other keys fall through
                // to the checks below.
                if (offerFocused.value && key.type == KeyEventType.KeyDown) {
                    when (key.key) {
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // With no next episode, OK is still consumed and does nothing.
                            nextEpisode?.let { goToNextEpisode(onNextEpisode, it) }
                            return@onPreviewKeyEvent true
                        }
                        Key.DirectionLeft -> {
                            // Left/Right seek 10 s back or forward without taking focus off the
                            // offer.
                            seekByClick(player, seekIndicatorText, interactionTick, -10_000L)
                            return@onPreviewKeyEvent true
                        }
                        Key.DirectionRight -> {
                            seekByClick(player, seekIndicatorText, interactionTick, 10_000L)
                            return@onPreviewKeyEvent true
                        }
                        Key.DirectionUp -> {
                            // Up drops the offer focus and reveals the controls; the controls
                            // effect then moves focus onto them.
                            offerFocused.value = false
                            controlsVisible = true
                            return@onPreviewKeyEvent true
                        }
                    }
                }

                // When the offer is visible but unfocused and nothing covers it, Down jumps to it;
                // this is skipped once the up-next card is showing.
                if (
                    offerNext.value &&
                    nextEpisode != null &&
                    upNext.value == null &&
                    !controlsVisible &&
                    overlay == null &&
                    key.type == KeyEventType.KeyDown &&
                    key.key == Key.DirectionDown
                ) {
                    // The requester may not be attached yet; the key is consumed either way.
                    runCatching { offerFocusRequester.requestFocus() }
                    return@onPreviewKeyEvent true
                }

                // While an overlay is open its own focusable handles the keys.
                if (overlay != null) return@onPreviewKeyEvent false

                // With hidden controls, the first press only reveals them.
                if (!controlsVisible &&
                    key.type == KeyEventType.KeyDown &&
                    (
                        key.key == Key.DirectionUp || key.key == Key.DirectionDown ||
                            key.key == Key.DirectionLeft || key.key == Key.DirectionRight ||
                            key.key == Key.DirectionCenter || key.key == Key.Enter || key.key == Key.NumPadEnter
                        )
                ) {
                    // The revealing press is consumed so it doesn't also activate a control; keys
                    // outside the arrows and OK, such as Back, pass through.
                    controlsVisible = true
                    if (key.key == Key.DirectionCenter || key.key == Key.Enter || key.key == Key.NumPadEnter) {
                        // Only OK sets the flag, so its key-up, which arrives after the controls
                        // appear, is swallowed by the first check.
                        revealingKeyHeld.value = true
                    }
                    return@onPreviewKeyEvent true
                }

                // Seeking needs both focus on the timeline and scrubbing switched on with OK;
                // otherwise Left/Right move focus normally.
                val timelineAdjusting = focusZone.value == PlayerFocusZone.TIMELINE &&
                    timelineScrubbing
                when {
                    key.key == Key.DirectionLeft ||
                        key.key == Key.DirectionRight -> {
                        // Returning false lets the focus system move between controls.
                        if (!timelineAdjusting) return@onPreviewKeyEvent false
                        val timelineDirection = if (
                            key.key == Key.DirectionLeft
                        ) -1 else 1
                        when (key.type) {
                            KeyEventType.KeyDown -> {
                                // repeatCount 0 marks the first key-down of a press, so later
                                // auto-repeats continue the same hold.
                                beginOrContinueHoldSeek(
                                    player,
                                    seekAnchorMs,
                                    pendingSeekDeltaMs,
                                    lastHoldStepAtMs,
                                    seekIndicatorText,
                                    interactionTick,
                                    timelineDirection,
                                    native.repeatCount == 0,
                                )
                                true
                            }
                            KeyEventType.KeyUp -> {
                                // The release goes to commitHoldSeek with the same anchor and
                                // delta states the key-downs updated.
                                commitHoldSeek(
                                    player,
                                    seekAnchorMs,
                                    pendingSeekDeltaMs,
                                )
                                true
                            }
                            else -> false
                        }
                    }
                    (key.key == Key.DirectionCenter || key.key == Key.Enter || key.key == Key.NumPadEnter) &&
                        key.type == KeyEventType.KeyDown &&
                        focusZone.value == PlayerFocusZone.TIMELINE -> {
                        // OK on the timeline toggles scrubbing, and the tick bump keeps the
                        // controls from hiding right away.
                        timelineScrubbing = !timelineScrubbing
                        bumpInteraction(interactionTick)
                        true
                    }
                    else -> false
                }
            },
    ) {
        // Drawn first so every later child is layered over the video.
        PlayerSurface(player, Modifier.fillMaxSize())

        // Shown until the first Playing phase; an error replaces it with the error overlay.
        if (!started.value && phase !is PlaybackPhase.Error) {
            PlayerLoadingScreen(
                content = content,
                episode = episode,
                canChangeSource = true,
            )
        }

        // Before the first start the loading screen covers buffering, so the spinner appears only
        // for later stalls.
        if (phase is PlaybackPhase.Buffering && started.value) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(48.dp),
                color = Color.White,
            )
        }

        if (phase is PlaybackPhase.Error) {
            // Try again restarts the same stream with the original resume position; onOtherPlayers
            // is null when the stream has no URL.
            PlaybackErrorOverlay(
                message = phase.message,
                onTryAgain = { startPlayback(stream, onPhaseChanged, resumePositionMs, player) },
                onChangeSource = onReloadSource,
                onOtherPlayers = if (canChoosePlayer) {
                    { askPlayerChoice(stream, context, onExternalPlayerChosen, phase, choiceFromError, overlayStack, interactionTick, true) }
                } else {
                    null
                },
                requester = errorRetryFocus,
                onBack = onBack,
            )
        }

        // Seek indicator pill, non-focusable, centered.
        val indicatorText = seekIndicatorText.value
        if (indicatorText != null) {
            SeekIndicatorPill(
                text = indicatorText,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        if (playPauseFlashVisible.value) {
            PlayPauseIndicator(
                isPlaying = playPauseFlashIsPlaying.value,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Scrim + controls fade in and out; they are hidden while an overlay is open.
        AnimatedVisibility(
            visible = controlsVisible && overlay == null,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Children stack in order: the scrim lies under the column holding the top bar and
            // bottom controls.
            Box(modifier = Modifier.fillMaxSize()) {
                PlayerControlsScrim(modifier = Modifier.fillMaxSize())

                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The top bar reports engagement so the zone becomes TOP_BAR and Back becomes
                    // the control that focus returns to.
                    PlayerTopBar(
                        content = content,
                        episode = episode,
                        onBack = onBack,
                        backFocusRequester = backFocus,
                        controlsFocusRequester = playPauseFocus,
                        onControlsVisibilityChanged = { engaged ->
                            if (engaged) {
                                onFocusZoneChanged(focusZone, interactionTick, PlayerFocusZone.TOP_BAR)
                                lastControlFocus.value = backFocus
                            }
                        },
                    )

                    // The weighted spacer pushes the bottom controls to the screen's bottom edge.
                    Spacer(modifier = Modifier.weight(1f))

                    // The episodes button needs a current episode and at least one season with
                    // episodes.
                    val hasEpisodes = episode != null && content.seasons.any { it.episodes.isNotEmpty() }

                    // Each menu button pushes its overlay; the controls hide while one is open but
                    // controlsVisible stays true, so they come back when the stack empties. The
                    // timeline is enabled only while scrubbing.
                    PlayerBottomControls(
                        exoPlayer = player,
                        phase = phase,
                        showEpisodes = hasEpisodes,
                        showRemaining = showRemaining.value,
                        onToggleRemaining = {
                            showRemaining.value = !showRemaining.value
                            DevicePlayerPrefs.setShowRemaining(context, showRemaining.value)
                            bumpInteraction(interactionTick)
                        },
                        showSubtitles = hasSubtitles,
                        showAudio = hasAudio,
                        showQuality = hasQuality,
                        showChoosePlayer = canChoosePlayer,
                        onPlayPause = {
                            togglePlayPause(phase, player, playPauseFlashIsPlaying, playPauseFlashVisible, interactionTick)
                        },
                        onSeek = { deltaMs -> seekByClick(player, seekIndicatorText, interactionTick, deltaMs) },
                        onSubtitles = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.SUBTITLES) },
                        onAudio = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.AUDIO) },
                        onQuality = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.QUALITY) },
                        onChoosePlayer = { askPlayerChoice(stream, context, onExternalPlayerChosen, phase, choiceFromError, overlayStack, interactionTick, false) },
                        onSettings = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.SETTINGS) },
                        onEpisodes = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.EPISODES) },
                        onFocusZoneChanged = { zone -> onFocusZoneChanged(focusZone, interactionTick, zone) },
                        timelineEnabled = timelineScrubbing,
                        playPauseFocus = playPauseFocus,
                        rewindFocus = rewindFocus,
                        forwardFocus = forwardFocus,
                        subtitlesFocus = subtitlesFocus,
                        audioFocus = audioFocus,
                        qualityFocus = qualityFocus,
                        choosePlayerFocus = choosePlayerFocus,
                        settingsFocus = settingsFocus,
                        episodesFocus = episodesFocus,
                        timelineFocus = timelineFocus,
                        onFocusRequesterChanged = { lastControlFocus.value = it },
                    )
                }
            }
        }

        val nextOffer = nextEpisode
        // Shown only when offerShown agrees for the current overlay, phase, offer flag and up-next
        // card.
        if (nextOffer != null && offerShown(nextOffer, overlay, phase, offerNext, upNext)) {
            // Its onFocusChanged feeds offerFocused, which switches the root key handler into
            // offer mode.
            NextEpisodeOffer(
                next = nextOffer,
                onGo = { goToNextEpisode(onNextEpisode, nextOffer) },
                focusRequester = offerFocusRequester,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .onFocusChanged { offerFocused.value = it.hasFocus },
            )
        }

        // Go clears the card before navigating so it cannot fire twice; Cancel only clears it and
        // leaves playback at its end.
        upNext.value?.let { next ->
            UpNextCard(
                next = next,
                onGo = {
                    upNext.value = null
                    goToNextEpisode(onNextEpisode, next)
                },
                onCancel = { upNext.value = null },
            )
        }

        // Overlay panels render above the controls.
        when (overlay) {
            // A built-in track is selected directly; an add-on file is side-loaded and its URL
            // marked pending so the effect above selects it once the player lists it.
            PlayerOverlay.SUBTITLES -> SubtitlesMenu(
                tracks = subtitleTracks,
                onSelect = { chosen ->
                    selectSubtitleTrack(player, chosen)
                    popOverlay(overlayStack, interactionTick)
                },
                addonSubtitles = addonChoices,
                onAddonSelect = { chosen ->
                    sideLoadSubtitle(player, chosen)
                    sideLoading.value = chosen.url
                    popOverlay(overlayStack, interactionTick)
                },
            )

            // Selections pop only the top overlay, so a menu opened from Settings returns to
            // Settings.
            PlayerOverlay.AUDIO -> AudioTrackMenu(
                options = audioTracks,
                onSelect = { chosen ->
                    selectAudioTrack(player, chosen)
                    popOverlay(overlayStack, interactionTick)
                },
            )

            PlayerOverlay.QUALITY -> QualityMenu(
                options = qualities,
                onSelect = { chosen ->
                    selectQuality(player, chosen)
                    popOverlay(overlayStack, interactionTick)
                },
            )

            // Settings pushes its sub-menus on top of itself rather than replacing itself.
            PlayerOverlay.SETTINGS -> SettingsPanel(
                playbackSpeed = playbackSpeed.floatValue,
                preferences = preferences,
                onAutoplayNextEpisodeChanged = onAutoplayNextEpisodeChanged,
                hasSubtitles = hasSubtitles,
                hasAudio = hasAudio,
                hasQuality = hasQuality,
                subtitlesLabel = currentSubtitleLabel,
                audioLabel = currentAudioLabel,
                qualityLabel = currentQualityLabel,
                onSubtitles = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.SUBTITLES) },
                onAudio = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.AUDIO) },
                onAudioInfo = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.AUDIO_INFO) },
                onQuality = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.QUALITY) },
                onPlaybackSpeed = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.PLAYBACK_SPEED) },
                onAdvanced = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.ADVANCED) },
            )

            // The label is null when no audio track is selected.
            PlayerOverlay.AUDIO_INFO -> AudioInfoPanel(
                audioLabel = audioTracks.firstOrNull { it.isSelected }?.label,
            )

            // Speed goes through changePlaybackSpeed together with the context and speed state,
            // then the menu pops.
            PlayerOverlay.PLAYBACK_SPEED -> PlaybackSpeedMenu(
                currentSpeed = playbackSpeed.floatValue,
                onSelect = { speed ->
                    changePlaybackSpeed(player, context, playbackSpeed, interactionTick, speed)
                    popOverlay(overlayStack, interactionTick)
                },
            )

            // Passthrough changes go through the shared settings object and the built player,
            // while passthroughOn holds the switch's state.
            PlayerOverlay.ADVANCED -> AdvancedSettingsPanel(
                skipIntroEnabled = preferences.skipIntroEnabled,
                onSkipIntroChanged = onSkipIntroChanged,
                audioPassthroughOn = passthroughOn.value,
                onAudioPassthroughChanged = { enabled ->
                    onAudioPassthroughToggled(context, settings, player, passthroughOn, enabled)
                },
                onSourceInfo = { pushOverlay(overlayStack, interactionTick, PlayerOverlay.SOURCE_INFO) },
                onReloadSource = onReloadSource,
            )

            // Read-only panel over the current stream and its track lists.
            PlayerOverlay.SOURCE_INFO -> SourceInfoPanel(
                stream = stream,
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
            )

            // The panel pops before onNextEpisode, so the stack is already smaller when navigation
            // starts.
            PlayerOverlay.EPISODES -> EpisodePanel(
                seasons = content.seasons,
                currentSeason = episode?.seasonNumber,
                currentEpisodeNumber = episode?.episodeNumber,
                onEpisodeChosen = { seasonNum, episodeNum ->
                    popOverlay(overlayStack, interactionTick)
                    onNextEpisode(seasonNum, episodeNum)
                },
            )

            // The canChoosePlayer check runs first, so hasExternalPlayer is only queried with a
            // real URL and the orEmpty fallback is not reached.
            PlayerOverlay.CHOICE -> PlayerChoiceCard(
                hasExternalPlayer = canChoosePlayer && hasExternalPlayer(context, stream.url.orEmpty()),
                focusedOption = if (choiceFromError.value) {
                    // Opened from the error overlay, focus starts on VLC; opened from the
                    // controls, on the built-in player.
                    PlayerChoiceOption.VLC
                } else {
                    PlayerChoiceOption.BUILT_IN
                },
                remember = rememberChoice,
                onPlay = { choice ->
                    playWith(stream, phase, onRememberPlayer, onExternalPlayerChosen, onUseVlcEngine, player, resumePositionMs, content, episode, context, choiceFromError, overlayStack, interactionTick, onPhaseChanged, lastControlFocus, playPauseFocus, choice)
                },
                onBack = {
                    val fromError = choiceFromError.value
                    choiceFromError.value = false
                    popOverlay(overlayStack, interactionTick)
                    if (fromError) {
                        // The flag was read before being cleared, so focus returns to where the
                        // card was opened: here, the retry button.
                        runCatching { errorRetryFocus.requestFocus() }
                    } else {
                        // Otherwise focus goes to the last focused control, or to play/pause.
                        focusLastControl(lastControlFocus, playPauseFocus)
                    }
                },
            )

            null -> Unit
        }
    }

    // Back closes the top overlay first, then hides the controls, then leaves the player.
    BackHandler {
        // Passing the state object rather than the delegated value lets onBackPressed hide the
        // controls itself.
        onBackPressed(uiSoundPlayer, onBack, overlayStack, interactionTick, lastControlFocus, playPauseFocus, controlsShown)
    }
}
