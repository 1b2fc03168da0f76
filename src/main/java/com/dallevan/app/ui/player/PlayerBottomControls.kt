/*
 * Draws the player's bottom row for TV remote navigation: play/pause, 10-second rewind and
 * forward, elapsed time, a seek timeline, a right-hand time label and utility icons. Both time
 * labels poll the ExoPlayer every 500 ms in coroutines that restart whenever the playback phase
 * changes. On gaining focus, each focusable control reports a zone (TRANSPORT, TIMELINE or
 * ICON_ROW) through onFocusZoneChanged and its FocusRequester through onFocusRequesterChanged. The
 * buttons pass timelineFocus as their down target, and the timeline passes playPauseFocus as its
 * up target.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.TextSecondary

import kotlinx.coroutines.delay

// Compact transport bar: ±10s / scrub / time+total / icon utilities / episodes icon.
@Composable
internal fun PlayerBottomControls(
    exoPlayer: ExoPlayer,
    phase: PlaybackPhase,
    showEpisodes: Boolean,
    showRemaining: Boolean,
    onToggleRemaining: () -> Unit,
    showSubtitles: Boolean,
    showAudio: Boolean,
    showQuality: Boolean,
    showChoosePlayer: Boolean,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onSubtitles: () -> Unit,
    onAudio: () -> Unit,
    onQuality: () -> Unit,
    onChoosePlayer: () -> Unit,
    onSettings: () -> Unit,
    onEpisodes: () -> Unit,
    onFocusZoneChanged: (PlayerFocusZone) -> Unit,
    modifier: Modifier = Modifier,
    timelineEnabled: Boolean = false,
    playPauseFocus: FocusRequester? = null,
    rewindFocus: FocusRequester? = null,
    forwardFocus: FocusRequester? = null,
    subtitlesFocus: FocusRequester? = null,
    audioFocus: FocusRequester? = null,
    qualityFocus: FocusRequester? = null,
    choosePlayerFocus: FocusRequester? = null,
    settingsFocus: FocusRequester? = null,
    episodesFocus: FocusRequester? = null,
    timelineFocus: FocusRequester? = null,
    onFocusRequesterChanged: (FocusRequester) -> Unit = {},
) {
    // Wraps a focus callback so that the focused requester is also reported.
    fun tracked(onFocus: (Boolean) -> Unit, requester: FocusRequester?): (Boolean) -> Unit = { focused ->
        onFocus(focused)
        if (focused && requester != null) onFocusRequesterChanged(requester)
    }

    // Only the Playing phase counts as playing, so every other phase shows the Play icon and the
    // "Play" description.
    val isPlaying = phase is PlaybackPhase.Playing
    // Remembered and keyed on onFocusZoneChanged, so the lambda stays the same object until that
    // callback changes. Losing focus reports nothing; only gaining focus sets the zone.
    val onTransportFocus = remember(onFocusZoneChanged) {
        { focused: Boolean -> if (focused) onFocusZoneChanged(PlayerFocusZone.TRANSPORT) }
    }
    // The right-hand time label uses this lambda, and so do all the utility icons after it.
    // Focusing any of them reports the same ICON_ROW zone.
    val focusOnRightTime = remember(onFocusZoneChanged) {
        { focused: Boolean -> if (focused) onFocusZoneChanged(PlayerFocusZone.ICON_ROW) }
    }
    // No parameter supplies a requester for the right-hand time, so one is created here.
    // Remembering it keeps the object handed to onFocusRequesterChanged the same across
    // recompositions.
    val rightTimeFocus = remember { FocusRequester() }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // tracked() reports TRANSPORT through onTransportFocus and playPauseFocus when it is
        // non-null. A null requester still reports the zone.
        HeroIconButton(
            icon = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Pause" else "Play",
            onClick = onPlayPause,
            focusRequester = playPauseFocus,
            downFocusRequester = timelineFocus,
            onFocusChanged = tracked(onTransportFocus, playPauseFocus),
            selected = false,
            tint = Color.White,
        )
        Spacer(Modifier.width(10.dp))
        // onSeek takes a relative offset in milliseconds, so -10_000 means 10 seconds back. The
        // remember is keyed on onSeek so a new callback is picked up.
        val onRewind = remember(onSeek) { { onSeek(-10_000L) } }
        HeroIconButton(
            icon = Icons.Filled.Replay10,
            contentDescription = "Rewind 10 seconds",
            onClick = onRewind,
            focusRequester = rewindFocus,
            downFocusRequester = timelineFocus,
            onFocusChanged = tracked(onTransportFocus, rewindFocus),
            compact = true,
            selected = false,
            tint = Color.White,
        )
        Spacer(Modifier.width(10.dp))
        val onForward = remember(onSeek) { { onSeek(10_000L) } }
        HeroIconButton(
            icon = Icons.Filled.Forward10,
            contentDescription = "Forward 10 seconds",
            onClick = onForward,
            focusRequester = forwardFocus,
            downFocusRequester = timelineFocus,
            onFocusChanged = tracked(onTransportFocus, forwardFocus),
            compact = true,
            selected = false,
            tint = Color.White,
        )
        Spacer(Modifier.width(18.dp))
        // With useDuration = false, this label shows the current position; for example 75_000 ms
        // reads "1:15".
        TimeText(exoPlayer, phase, useDuration = false)
        Spacer(Modifier.width(14.dp))
        // Focus on the timeline reports the TIMELINE zone, separate from both the transport
        // buttons and the icon row.
        val focusOnTimeline = remember(onFocusZoneChanged) {
            { focused: Boolean -> if (focused) onFocusZoneChanged(PlayerFocusZone.TIMELINE) }
        }
        // weight(1f) lets the timeline take whatever width the fixed-size items and spacers leave
        // over. Seeking is only enabled when timelineEnabled is set, and that defaults to false.
        PlayerTimeline(
            player = exoPlayer,
            phase = phase,
            onFocus = tracked(focusOnTimeline, timelineFocus),
            modifier = Modifier.weight(1f),
            seekEnabled = timelineEnabled,
            requester = timelineFocus,
            upRequester = playPauseFocus,
        )
        Spacer(Modifier.width(14.dp))
        // Clicking toggles between remaining and total time through onToggleRemaining; the
        // showRemaining flag itself is held by the caller.
        RightTime(
            exoPlayer = exoPlayer,
            phase = phase,
            showRemaining = showRemaining,
            onToggle = onToggleRemaining,
            upRequester = timelineFocus,
            requester = rightTimeFocus,
            onFocusChanged = tracked(focusOnRightTime, rightTimeFocus),
        )
        Spacer(Modifier.width(18.dp))

        // The optional icons appear in a fixed order: choose player, subtitles, audio, quality.
        // Each shown icon brings its own trailing 8 dp spacer, so hidden ones leave no gap.
        if (showChoosePlayer) {
            HeroIconButton(
                icon = Icons.Filled.OpenInNew,
                contentDescription = "Choose player",
                onClick = onChoosePlayer,
                focusRequester = choosePlayerFocus,
                downFocusRequester = timelineFocus,
                onFocusChanged = tracked(focusOnRightTime, choosePlayerFocus),
                compact = true,
                selected = false,
                tint = Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        if (showSubtitles) {
            HeroIconButton(
                icon = Icons.Filled.Subtitles,
                contentDescription = "Subtitles",
                onClick = onSubtitles,
                focusRequester = subtitlesFocus,
                downFocusRequester = timelineFocus,
                onFocusChanged = tracked(focusOnRightTime, subtitlesFocus),
                compact = true,
                selected = false,
                tint = Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        if (showAudio) {
            HeroIconButton(
                icon = Icons.Filled.VolumeUp,
                contentDescription = "Audio",
                onClick = onAudio,
                focusRequester = audioFocus,
                downFocusRequester = timelineFocus,
                onFocusChanged = tracked(focusOnRightTime, audioFocus),
                compact = true,
                selected = false,
                tint = Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        if (showQuality) {
            HeroIconButton(
                icon = Icons.Filled.HighQuality,
                contentDescription = "Quality",
                onClick = onQuality,
                focusRequester = qualityFocus,
                downFocusRequester = timelineFocus,
                onFocusChanged = tracked(focusOnRightTime, qualityFocus),
                compact = true,
                selected = false,
                tint = Color.White,
            )
            Spacer(Modifier.width(8.dp))
        }
        // Settings is always shown and has no trailing spacer; any spacing after it belongs to the
        // episodes icon.
        HeroIconButton(
            icon = Icons.Filled.Settings,
            contentDescription = "Player settings",
            onClick = onSettings,
            focusRequester = settingsFocus,
            downFocusRequester = timelineFocus,
            onFocusChanged = tracked(focusOnRightTime, settingsFocus),
            compact = true,
            selected = false,
            tint = Color.White,
        )
        if (showEpisodes) {
            // The spacer sits before the episodes icon, not after settings, so the row ends
            // without a gap when episodes are hidden.
            Spacer(Modifier.width(8.dp))
            HeroIconButton(
                icon = Icons.Filled.VideoLibrary,
                contentDescription = "Episodes",
                onClick = onEpisodes,
                focusRequester = episodesFocus,
                downFocusRequester = timelineFocus,
                onFocusChanged = tracked(focusOnRightTime, episodesFocus),
                compact = true,
                selected = false,
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun TimeText(exoPlayer: ExoPlayer, phase: PlaybackPhase, useDuration: Boolean) {
    // The value starts at 0 ms, so the label shows "0:00" until the first poll writes the real
    // value.
    var valueMs by remember { mutableLongStateOf(0L) }
    // Keyed on phase and useDuration: a change cancels the loop and starts a new one, so the first
    // read happens at once instead of after up to 500 ms. Otherwise the loop runs until the label
    // leaves composition.
    LaunchedEffect(phase, useDuration) {
        while (true) {
            // ExoPlayer reports a negative duration (C.TIME_UNSET) while it is unknown. Clamping
            // to 0 makes such a value display as "0:00".
            valueMs = (if (useDuration) exoPlayer.duration else exoPlayer.currentPosition).coerceAtLeast(0L)
            delay(500L)
        }
    }
    Text(
        text = formatTimestamp(valueMs),
        color = TextSecondary,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun RightTime(
    exoPlayer: ExoPlayer,
    phase: PlaybackPhase,
    showRemaining: Boolean,
    onToggle: () -> Unit,
    upRequester: FocusRequester?,
    requester: FocusRequester?,
    onFocusChanged: (Boolean) -> Unit,
) {
    // Position and duration are kept as separate states but written together in each poll, so the
    // remaining time is computed from a pair read in the same pass.
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Keyed only on phase, so toggling showRemaining changes just the text and does not restart
    // polling.
    LaunchedEffect(phase) {
        while (true) {
            positionMs = exoPlayer.currentPosition.coerceAtLeast(0L)
            // An unknown duration is clamped to 0, which shows the total as "0:00" and the
            // remaining time as "-0:00".
            durationMs = exoPlayer.duration.coerceAtLeast(0L)
            delay(500L)
        }
    }
    // The label is wrapped in a clickable surface so it can take focus and run onToggle.
    // upFocusRequester gives the timeline as its up target.
    TvFocusSurface(
        onClick = onToggle,
        shape = RoundedCornerShape(8.dp),
        focusedScale = 1f,
        glow = false,
        containerColor = Color.Transparent,
        focusRequester = requester,
        upFocusRequester = upRequester,
        focusedBorderWidth = 0.dp,
        onFocusChanged = onFocusChanged,
        contentColor = Color.White,
    ) {
        // Example: position 100_000 ms and duration 3_700_000 ms show "1:01:40" as a total, or
        // "-1:00:00" as remaining.
        Text(
            text = formatRightTime(positionMs, durationMs, showRemaining),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            color = TextSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Milliseconds are truncated to whole seconds, so 59_999 ms reads "0:59". Negative input is not
 * clamped here; both time labels clamp before calling.
 */
fun formatTimestamp(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Hours appear only from one hour up: 3_725_000 ms gives 3725 s, so h = 1, m = 125 / 60 = 2, s
    // = 5, giving "1:02:05". Below an hour the minutes are not padded, as in "5:07". String.format
    // here uses the default locale.
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
}

/** The right-hand time: the time left as "-0:42" when [showRemaining], else the total duration. */
fun formatRightTime(positionMs: Long, durationMs: Long, showRemaining: Boolean): String =
    if (showRemaining) "-" + formatTimestamp((durationMs - positionMs).coerceAtLeast(0L)) else formatTimestamp(durationMs)
