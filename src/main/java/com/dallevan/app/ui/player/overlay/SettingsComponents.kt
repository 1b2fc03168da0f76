/*
 * Builds the player's settings panels from one row helper: the main settings, the advanced
 * settings, an audio notice for sources that have no track to switch to, and a read-only summary
 * of the source. Each row shows "label · value". A row either hands off to a callback that opens
 * another panel, marked by a trailing chevron, or flips an on/off value by passing its negation to
 * the caller. The panels keep no state, so a shown value changes only when the caller recomposes
 * them with new arguments. Interactive panels focus their first row once when they open.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.data.model.Stream
import com.dallevan.app.ui.player.AudioTrackOption
import com.dallevan.app.ui.player.SubtitleTrackOption
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/** A settings row: the label with its current [value]; a chevron when it opens another panel. */
@Composable
private fun SettingsRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    opensPanel: Boolean,
    focusRequester: FocusRequester? = null,
) {
    // An empty value still keeps the separator, so the text reads "Advanced · ". Because
    // isSelected is always false, settings rows never show a check mark.
    MenuOptionRow(
        text = "$label · $value",
        isSelected = false,
        onClick = onClick,
        focusRequester = focusRequester,
        trailing = if (opensPanel) chevronRightIcon else null,
    )
}

/**
 * Text shown for the toggle rows.
 */
private fun onOff(on: Boolean) = if (on) "On" else "Off"

/** Requests focus on the panel's first row once it opens. */
@Composable
private fun rememberFirstFocus(): FocusRequester {
    // The requester is remembered, and the effect keyed on Unit asks for focus only once per
    // opening. runCatching covers the case where no row has attached the requester yet.
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    return first
}

/**
 * The player's settings: subtitles, audio (or what the source's audio is), quality, speed,
 * autoplay of the next episode (changed through [onAutoplayNextEpisodeChanged]) and the advanced
 * panel.
 */
@Composable
fun SettingsPanel(
    playbackSpeed: Float,
    preferences: PlayerPreferences,
    onAutoplayNextEpisodeChanged: (Boolean) -> Unit,
    hasSubtitles: Boolean,
    hasAudio: Boolean,
    hasQuality: Boolean,
    subtitlesLabel: String,
    audioLabel: String,
    qualityLabel: String,
    onSubtitles: () -> Unit,
    onAudio: () -> Unit,
    onAudioInfo: () -> Unit,
    onQuality: () -> Unit,
    onPlaybackSpeed: () -> Unit,
    onAdvanced: () -> Unit,
) {
    // The first row, Playback speed, is always composed, so this requester always has a row to
    // focus.
    val first = rememberFirstFocus()
    MenuOverlayScaffold(title = "Settings") {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Shows 1f as "Normal". Any other speed is printed and a trailing ".0" removed: 1.5f
            // gives "1.5x", and 2f gives "2.0", then "2x".
            val speed = if (playbackSpeed == 1f) "Normal" else "${playbackSpeed.toString().removeSuffix(".0")}x"
            SettingsRow("Playback speed", speed, onPlaybackSpeed, true, first)
            // The Subtitles row is left out entirely when the source has no subtitles.
            if (hasSubtitles) SettingsRow("Subtitles", subtitlesLabel, onSubtitles, true)
            // The Audio row is always shown. Without a choice of track, its click opens the info
            // panel through onAudioInfo instead of the track menu.
            SettingsRow("Audio", audioLabel, if (hasAudio) onAudio else onAudioInfo, true)
            if (hasQuality) SettingsRow("Quality", qualityLabel, onQuality, true)
            // The click sends the opposite of the stored preference. The label follows
            // preferences, so it changes only after the caller saves the new value and recomposes.
            SettingsRow("Autoplay next episode", onOff(preferences.autoplayNextEpisode), { onAutoplayNextEpisodeChanged(!preferences.autoplayNextEpisode) }, false)
            SettingsRow("Advanced", "", onAdvanced, true)
        }
    }
}

/** What plays as audio when the source offers no choice of track. */
@Composable
fun AudioInfoPanel(audioLabel: String?) {
    MenuOverlayScaffold(title = "Audio") {
        // A null label falls back to "Default track".
        Text(audioLabel ?: "Default track", color = textPrimary, style = MaterialTheme.typography.bodyLarge)
        Text("This source has no other audio track to switch to.", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Advanced settings: two toggles that report the negated current value, and two rows that hand off
 * to the source-info and change-source callbacks. Skip intro gets first focus.
 */
@Composable
fun AdvancedSettingsPanel(
    skipIntroEnabled: Boolean,
    onSkipIntroChanged: (Boolean) -> Unit,
    audioPassthroughOn: Boolean,
    onAudioPassthroughChanged: (Boolean) -> Unit,
    onSourceInfo: () -> Unit,
    onReloadSource: () -> Unit,
) {
    val first = rememberFirstFocus()
    MenuOverlayScaffold(title = "Advanced") {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            SettingsRow("Skip intro", onOff(skipIntroEnabled), { onSkipIntroChanged(!skipIntroEnabled) }, false, first)
            SettingsRow("Audio passthrough", onOff(audioPassthroughOn), { onAudioPassthroughChanged(!audioPassthroughOn) }, false)
            SettingsRow("Source info", "", onSourceInfo, true)
            SettingsRow("Change source", "", onReloadSource, true)
        }
    }
}

/** The playing source's add-on, name and description, and its audio and subtitle tracks. */
@Composable
fun SourceInfoPanel(stream: Stream, audioTracks: List<AudioTrackOption>, subtitleTracks: List<SubtitleTrackOption>) {
    MenuOverlayScaffold(title = "Source info") {
        // A blank provider becomes null, and listOfNotNull drops it along with any null entry.
        // Tracks are joined with ", ", for example "Audio: English, French", or "default" when the
        // list is empty. Only subtitle tracks with a trackGroup are listed, and "none" is shown
        // when no track has one.
        listOfNotNull(
            stream.provider.ifBlank { null },
            stream.name,
            stream.description,
            "Audio: " + audioTracks.joinToString { it.label }.ifEmpty { "default" },
            "Subtitles: " + subtitleTracks.filter { it.trackGroup != null }.joinToString { it.label }.ifEmpty { "none" },
        ).forEach { Text(it, color = textSecondary, style = MaterialTheme.typography.bodyMedium) }
    }
}
