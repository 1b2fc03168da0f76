/*
 * Plays a stream in LibVLC inside a Compose screen, with its own TV controls, track menus and
 * overlays, and reports phase, buffering and progress back to the caller. VlcPlaybackContent
 * builds a LibVLC instance and MediaPlayer keyed on the stream URL and a retry counter, and
 * remembers the playback states against that player, so a retry or a new URL starts from fresh
 * states. vlcPlaybackEffect installs the event listener that writes those states and returns the
 * player's cleanup, and refreshTracks copies the player's track lists into them. Open menus are
 * one nullable overlay value that Back, focus and the auto-hide timer all check before acting, and
 * playerChoiceSelected routes picks made on the player choice card.
 */
package com.dallevan.app.ui.player

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.player.PlaybackControls
import com.dallevan.app.data.player.PlaybackState
import com.dallevan.app.ui.player.overlay.EpisodePanel
import com.dallevan.app.ui.player.overlay.MenuOptionRow
import com.dallevan.app.ui.player.overlay.MenuOverlayScaffold
import com.dallevan.app.ui.player.overlay.PlaybackErrorOverlay
import com.dallevan.app.ui.player.overlay.PlayerChoiceCard
import com.dallevan.app.ui.player.overlay.PlayerChoiceOption
import com.dallevan.app.ui.player.overlay.menuLabel
import com.dallevan.app.ui.theme.ArcAccent
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/** One audio or subtitle track of the VLC player; a negative [id] is the "Off" entry. */
data class VlcTrack(val id: Int, val name: String)

/** State and callbacks of the VLC controls. */
class VlcControlsModel(
    val content: Content,
    val episode: Episode?,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    val showAudio: Boolean,
    val showSubtitles: Boolean,
    val hasEpisodes: Boolean,
    val onBack: () -> Unit,
    val onSeek: (Long) -> Unit,
    val onFocused: (FocusRequester) -> Unit,
    val onPlayPause: () -> Unit,
    val onAudio: () -> Unit,
    val onSubtitles: () -> Unit,
    val onEpisodes: () -> Unit,
    val onChoosePlayer: () -> Unit,
    val onChangeSource: () -> Unit,
)

/** Focus targets of the VLC controls. */
class VlcControlFocus {
    /**
     * One requester per control; the screen remembers a single instance with no key, so these
     * targets outlive a retry that replaces the player.
     */
    val back = FocusRequester()
    val rewind = FocusRequester()
    val forward = FocusRequester()
    val play = FocusRequester()
    val timeline = FocusRequester()
    val audio = FocusRequester()
    val subtitles = FocusRequester()
    val episodes = FocusRequester()
    val choosePlayer = FocusRequester()
    val changeSource = FocusRequester()
}

/** Seek bar of the VLC controls: Left / Right seek 10 s through [onSeek] (an offset in ms). */
@Composable
fun VlcTimeline(
    progress: Float,
    requester: FocusRequester,
    onSeek: (Long) -> Unit,
    onFocused: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag drives both the bar's height and the fill's height, so the focused bar grows from
    // 4 dp to 8 dp as a whole.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .height(if (focused) 8.dp else 4.dp)
            .background(Color.White.copy(alpha = 0.3f))
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused() }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only Left and Right are handled here; any other key returns false so Up, Down
                // and the rest reach the focus system.
                when (event.key) {
                    Key.DirectionLeft -> onSeek(-10_000L)
                    Key.DirectionRight -> onSeek(10_000L)
                    else -> return@onKeyEvent false
                }
                // Consuming the seek key stops focus from also moving sideways off the bar.
                true
            }
            .focusable(),
    ) {
        // Progress is the filled fraction of the width, e.g. 0.25 fills a quarter of the bar.
        Box(Modifier.fillMaxWidth(progress).height(if (focused) 8.dp else 4.dp).background(ArcAccent))
    }
}

/** Reads the player's audio and subtitle tracks and the selected ones into the states. */
internal fun refreshTracks(
    player: MediaPlayer,
    audioTracks: MutableState<List<VlcTrack>>,
    subtitleTracks: MutableState<List<VlcTrack>>,
    selectedAudio: MutableIntState,
    selectedSubtitle: MutableIntState,
) {
    // orEmpty turns a missing track list into an empty one, so the menus and the show-audio and
    // show-subtitles checks then see no tracks.
    audioTracks.value = player.audioTracks.orEmpty().map { VlcTrack(it.id, it.name) }
    subtitleTracks.value = player.spuTracks.orEmpty().map { VlcTrack(it.id, it.name) }
    // The ids are kept as the player reports them; VlcTrackMenu marks the row with the equal id,
    // and a negative id reads as "Off".
    selectedAudio.intValue = player.audioTrack
    selectedSubtitle.intValue = player.spuTrack
}

/** Listens to [player] while it is shown; leaving reports the position and releases it. */
internal fun vlcPlaybackEffect(
    player: MediaPlayer,
    tracker: PlaybackHealthTracker,
    onReportProgress: (Long, Long, Boolean) -> Unit,
    episode: Episode?,
    content: Content,
    onPlaceholderVideo: (Boolean) -> Unit,
    nextEpisode: NextEpisode?,
    preferences: PlayerPreferences,
    playing: MutableState<Boolean>,
    started: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    lengthMs: MutableLongState,
    failure: MutableState<String?>,
    audioTracks: MutableState<List<VlcTrack>>,
    subtitleTracks: MutableState<List<VlcTrack>>,
    selectedAudio: MutableIntState,
    selectedSubtitle: MutableIntState,
    upNext: MutableState<NextEpisode?>,
    libVlc: LibVLC,
    @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener gets every mutable state, so the player's events update playing, buffering,
    // length, failure, tracks and up next directly.
    player.setEventListener(
        VlcEventListener(
            tracker, onReportProgress, player, episode, content, onPlaceholderVideo, nextEpisode, preferences,
            playing, started, buffering, lengthMs, failure, audioTracks, subtitleTracks, selectedAudio,
            selectedSubtitle, upNext,
        ),
    )
    // Returned as the DisposableEffect result, so this cleanup runs when the player key changes or
    // the screen leaves; the scope parameter is not used.
    return PlayerDisposable(player, onReportProgress, tracker, libVlc)
}

/**
 * A pick on the player choice card in VLC: the built-in and VLC choices are remembered for the
 * title through [onSelect]; built-in and another app hand the stream over through
 * [onOptionPicked]; VLC after a [failure] tries again.
 */
internal fun playerChoiceSelected(
    onSelect: (PlayerChoiceOption) -> Unit,
    onOptionPicked: (PlayerChoiceOption) -> Unit,
    player: MediaPlayer,
    onDismiss: () -> Unit,
    failure: MutableState<String?>,
    option: PlayerChoiceOption,
) {
    // The card closes first for every option, so whatever follows runs with no overlay open.
    onDismiss()
    // The external choice is not remembered for the title; VLC and built-in go to onSelect, which
    // VlcPlaybackContent maps to a PreferredPlayer.
    if (option != PlayerChoiceOption.EXTERNAL) onSelect(option)
    when (option) {
        // Picking VLC while it plays does nothing more; after a failure it clears the message,
        // which hides the error overlay, and restarts the media with stop and then play.
        PlayerChoiceOption.VLC -> if (failure.value != null) {
            failure.value = null
            player.stop()
            player.play()
        }
        // In VlcPlaybackContent this hand-over passes the current VLC time to onUseBuiltInPlayer.
        PlayerChoiceOption.BUILT_IN -> onOptionPicked(option)
        PlayerChoiceOption.EXTERNAL -> {
            // VLC is paused before the other app is asked to take the stream, so it does not keep
            // playing behind it.
            player.pause()
            onOptionPicked(option)
        }
    }
}

/** The audio or subtitle menu over VLC's tracks, then [addonSubtitles]. */
@Composable
private fun VlcTrackMenu(
    title: String,
    tracks: List<VlcTrack>,
    selectedId: Int,
    addonSubtitles: List<AddonSubtitle> = emptyList(),
    onAddonSelect: (AddonSubtitle) -> Unit = {},
    onSelect: (VlcTrack) -> Unit,
) {
    // runCatching covers requestFocus throwing when the requester is not attached, as when the
    // track list is empty and no row takes firstFocus.
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    MenuOverlayScaffold(title = title) {
        LazyColumn {
            // Only the row at index 0 gets firstFocus, so the menu opens on its first track.
            itemsIndexed(tracks) { index, track ->
                MenuOptionRow(
                    text = if (track.id < 0) "Off" else track.name,
                    isSelected = track.id == selectedId,
                    onClick = remember(onSelect, track) { SelectTrackAction(onSelect, track) },
                    focusRequester = if (index == 0) firstFocus else null,
                )
            }
            // Add-on rows are never marked selected; a chosen one becomes a player slave and is
            // filtered out of later lists.
            items(addonSubtitles) { MenuOptionRow(text = it.menuLabel, isSelected = false, onClick = { onAddonSelect(it) }) }
        }
    }
}

/**
 * Plays [streamUrl] in LibVLC from [startMs], with its own controls, track menus, episodes,
 * player choice, up next and error overlay. [onUseBuiltInPlayer] hands playback back to the
 * built-in player at the given position.
 */
@Composable
internal fun VlcPlaybackContent(
    content: Content,
    episode: Episode?,
    streamUrl: String,
    startMs: Long,
    preferences: PlayerPreferences,
    addonSubtitles: List<AddonSubtitle>,
    onReportProgress: (Long, Long, Boolean) -> Unit,
    tracker: PlaybackHealthTracker,
    onPhaseChanged: (PlaybackPhase) -> Unit,
    onPlaceholderVideo: (Boolean) -> Unit,
    onUseBuiltInPlayer: (Long) -> Unit,
    onExternalPlayer: () -> Boolean,
    onPlayerChosen: (PreferredPlayer) -> Unit,
    nextEpisode: NextEpisode?,
    onPlayEpisode: (Int, Int) -> Unit,
    onChangeSource: () -> Unit,
    onBack: () -> Unit,
    onVlcBufferingChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The error overlay's Try again bumps this; since libVlc is keyed on it, a retry builds a new
    // LibVLC, a new MediaPlayer and, through remember(player), fresh states.
    var retryKey by remember { mutableIntStateOf(0) }
    val libVlc = remember(streamUrl, retryKey) {
        // Subtitle size and colour are read only when LibVLC is created, so a change applies from
        // the next stream or retry.
        LibVLC(context, subtitleVlcOptions(DevicePlayerPrefs.subtitleSize(context), DevicePlayerPrefs.subtitleColor(context)))
    }
    val player = remember(libVlc) {
        MediaPlayer(libVlc).apply {
            val media = Media(libVlc, Uri.parse(streamUrl))
            // The option takes seconds: startMs 90500 gives ":start-time=90.5"; zero or less adds
            // nothing and playback begins at the start.
            if (startMs > 0L) media.addOption(":start-time=${startMs / 1000.0}")
            setMedia(media)
            // setMedia keeps its own reference to the media, so the local one is released at once.
            media.release()
        }
    }
    val playing = remember(player) { mutableStateOf(false) }
    val started = remember(player) { mutableStateOf(false) }
    // Buffering starts true so the spinner shows until the listener reports otherwise.
    val buffering = remember(player) { mutableStateOf(true) }
    val lengthMs = remember(player) { mutableLongStateOf(0L) }
    val failure = remember(player) { mutableStateOf<String?>(null) }
    val audioTracks = remember(player) { mutableStateOf(emptyList<VlcTrack>()) }
    val subtitleTracks = remember(player) { mutableStateOf(emptyList<VlcTrack>()) }
    // -1 until refreshTracks reads the player's selection.
    val selectedAudio = remember(player) { mutableIntStateOf(-1) }
    val selectedSubtitle = remember(player) { mutableIntStateOf(-1) }
    val upNext = remember(player) { mutableStateOf<NextEpisode?>(null) }
    // Add-on subtitles chosen become subtitle slaves of the player and are no longer offered.
    val slaves = remember(player) { mutableStateOf(emptySet<String>()) }
    // Recomputed on each composition, so a newly chosen add-on subtitle drops out as soon as its
    // URL joins the slave set.
    val addonChoices = addonSubtitles.filter { it.url !in slaves.value }
    // Starts at startMs so the controls show the resume point before the first poll reads the
    // player.
    var positionMs by remember(player) { mutableLongStateOf(startMs) }
    // Overlay, visibility, the interaction counter and focus use plain remember, so they carry
    // over a retry that replaces the player.
    var overlay by remember { mutableStateOf<PlayerOverlay?>(null) }
    var controlsVisible by remember { mutableStateOf(true) }
    // A counter only: each key press or control focus bumps it, which restarts the hide timer
    // keyed on it.
    var interaction by remember { mutableIntStateOf(0) }
    val focus = remember { VlcControlFocus() }
    // The root Box takes focus while the controls are hidden, so key presses still reach its
    // preview handler.
    val rootFocus = remember { FocusRequester() }
    val errorFocus = remember { FocusRequester() }

    // Keyed on the player, so when a retry makes a new one the old player's cleanup runs before
    // the new listener is set.
    DisposableEffect(
        player,
        effect = VlcPlaybackEffectLambda(
            player, tracker, onReportProgress, episode, content, onPlaceholderVideo, nextEpisode, preferences, playing,
            started, buffering, lengthMs, failure, audioTracks, subtitleTracks, selectedAudio, selectedSubtitle,
            upNext, libVlc,
        ),
    )
    // Playback starts once per player instance.
    LaunchedEffect(player) { player.play() }
    DisposableEffect(Unit) {
        // The screen stays on while this content is shown; KeepScreenOnDisposable is the cleanup
        // for the same view.
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    // The app-level media keys and Left / Right act on VLC while it plays.
    val service = remember { (context.applicationContext as DalleVanApplication).container.playbackService }
    // The service drives the current player only: controls are attached per player and detached
    // when it is replaced or the screen leaves.
    DisposableEffect(player) {
        val controls = object : PlaybackControls {
            override fun seekTo(positionMs: Long) { player.setTime(positionMs) }
            override fun play() = player.play()
            override fun pause() = player.pause()
        }
        service.attach(controls)
        onDispose { service.detach(controls) }
    }
    // Restarting on a visibility change pushes the new controlsVisible to the service at once
    // instead of after the next tick.
    LaunchedEffect(player, controlsVisible) {
        while (true) {
            // A negative time, reported before the media has one, is ignored and the last known
            // position kept.
            positionMs = player.time.takeIf { it >= 0L } ?: positionMs
            // An unknown length of 0 goes to the service as null; the state is pushed every 500
            // ms.
            service.update(PlaybackState(positionMs, lengthMs.longValue.takeIf { it > 0L }, player.isPlaying, controlsVisible))
            delay(500L)
        }
    }
    // Each buffering change is forwarded; the next effect clears it on exit, since this one
    // reports nothing when the screen leaves.
    LaunchedEffect(buffering.value) { onVlcBufferingChanged(buffering.value) }
    DisposableEffect(Unit) { onDispose { onVlcBufferingChanged(false) } }
    // Failure wins, then buffering, then playing; started tells a pause after playback from a load
    // not yet begun, but is not a key, so it counts only when one of the three keys changes.
    LaunchedEffect(playing.value, buffering.value, failure.value) {
        onPhaseChanged(
            failure.value?.let { PlaybackPhase.Error(PlaybackErrorType.UNKNOWN, it) } ?: when {
                buffering.value -> PlaybackPhase.Buffering
                playing.value -> PlaybackPhase.Playing
                started.value -> PlaybackPhase.Paused
                else -> PlaybackPhase.Loading
            },
        )
    }
    // The controls hide 5 s after the last key while playing.
    LaunchedEffect(interaction, playing.value, controlsVisible) {
        // The timer runs only while shown and playing; a new key press changes interaction,
        // cancels this delay and starts it over. After 5 s the controls stay when an overlay is
        // open.
        if (controlsVisible && playing.value) {
            delay(5_000L)
            if (overlay == null) controlsVisible = false
        }
    }
    // Focus goes to the error overlay, is left to an open overlay, goes to Play while the controls
    // show, else to the root; runCatching covers a requester not yet attached.
    LaunchedEffect(controlsVisible, overlay, failure.value) {
        runCatching {
            when {
                failure.value != null && overlay == null -> errorFocus.requestFocus()
                overlay != null -> Unit
                controlsVisible -> focus.play.requestFocus()
                else -> rootFocus.requestFocus()
            }
        }
    }
    // Back closes an overlay first, then hides the controls, and only then leaves; with a failure
    // shown it leaves directly.
    BackHandler {
        when {
            overlay != null -> overlay = null
            controlsVisible && failure.value == null -> controlsVisible = false
            else -> onBack()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key == Key.Back) return@onPreviewKeyEvent false
                // Every key-down except Back counts as interaction, so any key keeps the controls
                // up.
                interaction++
                if (!controlsVisible && overlay == null && failure.value == null && upNext.value == null) {
                    controlsVisible = true
                    return@onPreviewKeyEvent true
                }
                // Otherwise the key goes on to the focused control.
                false
            }
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // attachViews gets no extra display view, subtitles enabled and no texture view.
        AndroidView(
            factory = { VLCVideoLayout(it).also { layout -> player.attachViews(layout, null, true, false) } },
            modifier = Modifier.fillMaxSize(),
        )
        // The spinner is hidden during a failure, when the error overlay takes the screen.
        if (buffering.value && failure.value == null) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.size(48.dp).align(Alignment.Center))
        }
        if (controlsVisible && failure.value == null) {
            // Audio shows for more than one real track, e.g. ids [-1, 1, 2] count 2; onSeek
            // clamps, so time 5000 with offset -10000 seeks to 0, and an unknown length leaves no
            // upper bound.
            VlcControlsNetflix(
                VlcControlsModel(
                    content = content,
                    episode = episode,
                    playing = playing.value,
                    positionMs = positionMs,
                    lengthMs = lengthMs.longValue,
                    showAudio = audioTracks.value.count { it.id >= 0 } > 1,
                    showSubtitles = subtitleTracks.value.any { it.id >= 0 } || addonChoices.isNotEmpty(),
                    hasEpisodes = episode != null && content.seasons.any { it.episodes.isNotEmpty() },
                    onBack = onBack,
                    onSeek = { offset ->
                        positionMs = (player.time + offset).coerceIn(0L, lengthMs.longValue.takeIf { it > 0L } ?: Long.MAX_VALUE)
                        player.setTime(positionMs)
                    },
                    onFocused = { interaction++ },
                    onPlayPause = { if (player.isPlaying) player.pause() else player.play() },
                    onAudio = { overlay = PlayerOverlay.AUDIO },
                    onSubtitles = { overlay = PlayerOverlay.SUBTITLES },
                    onEpisodes = { overlay = PlayerOverlay.EPISODES },
                    onChoosePlayer = { overlay = PlayerOverlay.CHOICE },
                    onChangeSource = onChangeSource,
                ),
                focus,
            )
        }
        // The error overlay steps aside while another overlay, such as the player choice opened
        // from it, is on top.
        failure.value?.let { message ->
            if (overlay == null) {
                PlaybackErrorOverlay(
                    message = message,
                    onTryAgain = { retryKey++ },
                    onChangeSource = onChangeSource,
                    onOtherPlayers = { overlay = PlayerOverlay.CHOICE },
                    requester = errorFocus,
                    onBack = onBack,
                )
            }
        }
        // The up next card shows on its own; while it is up, a key does not reveal the hidden
        // controls.
        upNext.value?.let { next ->
            UpNextCard(next = next, onGo = { onPlayEpisode(next.season, next.episode) }, onCancel = { upNext.value = null })
        }
        when (overlay) {
            // The selection is updated here at once rather than waiting for the player to report
            // it.
            PlayerOverlay.AUDIO -> VlcTrackMenu("Audio", audioTracks.value, selectedAudio.intValue) { track ->
                player.setAudioTrack(track.id)
                selectedAudio.intValue = track.id
                overlay = null
            }
            // addSlave selects the subtitle as it is added, and its URL joins the slave set so it
            // leaves addonChoices.
            PlayerOverlay.SUBTITLES -> VlcTrackMenu("Subtitles", subtitleTracks.value, selectedSubtitle.intValue, addonChoices, { sub ->
                player.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(sub.url), true)
                slaves.value += sub.url
                overlay = null
            }) { track ->
                player.setSpuTrack(track.id)
                selectedSubtitle.intValue = track.id
                overlay = null
            }
            // The panel closes before the switch so no overlay stays open over the next episode.
            PlayerOverlay.EPISODES -> EpisodePanel(content.seasons, episode?.seasonNumber, episode?.episodeNumber) { seasonNum, episodeNum ->
                overlay = null
                onPlayEpisode(seasonNum, episodeNum)
            }
            // After a failure the card focuses the built-in player, otherwise VLC; the hand-over
            // to built-in passes the current VLC time.
            PlayerOverlay.CHOICE -> PlayerChoiceCard(
                hasExternalPlayer = hasExternalPlayer(context, streamUrl),
                focusedOption = if (failure.value != null) PlayerChoiceOption.BUILT_IN else PlayerChoiceOption.VLC,
                remember = true,
                onPlay = PlayerChoiceSelectLambda(
                    { onPlayerChosen(if (it == PlayerChoiceOption.VLC) PreferredPlayer.VLC else PreferredPlayer.BUILT_IN) },
                    { if (it == PlayerChoiceOption.EXTERNAL) onExternalPlayer() else onUseBuiltInPlayer(player.time) },
                    player,
                    { overlay = null },
                    failure,
                ),
                onBack = { overlay = null },
            )
            else -> Unit
        }
    }
}
