package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.ui.player.QualityOption
import com.dallevan.app.ui.player.SubtitleTrackOption

/** The speeds the player offers. */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** A menu of [options]; the selected one (else the first) takes focus when it opens. */
@Composable
private fun <T> ChoiceMenu(
    title: String,
    options: List<T>,
    label: (T) -> String,
    selected: (T) -> Boolean,
    onSelect: (T) -> Unit,
) {
    val focused = remember { FocusRequester() }
    val focusIndex = options.indexOfFirst(selected).coerceAtLeast(0)
    // Throws when no row attached the requester (no options); the menu then opens unfocused.
    LaunchedEffect(Unit) { runCatching { focused.requestFocus() } }
    MenuOverlayScaffold(title = title) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            itemsIndexed(options) { index, option ->
                MenuOptionRow(
                    text = label(option),
                    isSelected = selected(option),
                    onClick = { onSelect(option) },
                    focusRequester = if (index == focusIndex) focused else null,
                )
            }
        }
    }
}

/** An add-on's subtitle in the menus: its language and the add-on. */
internal val AddonSubtitle.menuLabel: String get() = "$languageName · $addonName"

/** The file's own [tracks], then the add-ons' subtitles. */
@Composable
fun SubtitlesMenu(
    tracks: List<SubtitleTrackOption>,
    onSelect: (SubtitleTrackOption) -> Unit,
    addonSubtitles: List<AddonSubtitle> = emptyList(),
    onAddonSelect: (AddonSubtitle) -> Unit = {},
) = ChoiceMenu<Any>(
    "Subtitles",
    tracks + addonSubtitles,
    { if (it is SubtitleTrackOption) it.label else (it as AddonSubtitle).menuLabel },
    { it is SubtitleTrackOption && it.isSelected },
    { if (it is SubtitleTrackOption) onSelect(it) else onAddonSelect(it as AddonSubtitle) },
)

@Composable
fun QualityMenu(options: List<QualityOption>, onSelect: (QualityOption) -> Unit) =
    ChoiceMenu("Quality", options, { it.label }, { it.isSelected }, onSelect)

/** Speeds as "Normal" or "1.25x". */
@Composable
fun PlaybackSpeedMenu(currentSpeed: Float, onSelect: (Float) -> Unit) =
    ChoiceMenu(
        "Playback speed",
        SPEEDS,
        { if (it == 1f) "Normal" else "${it.toString().removeSuffix(".0")}x" },
        { it == currentSpeed },
        onSelect,
    )
