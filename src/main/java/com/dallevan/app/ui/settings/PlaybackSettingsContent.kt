package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.player.DevicePlayerPrefs
import kotlinx.coroutines.launch

/** Navigation sound volumes offered, from silent to full. */
private val NavigationVolumes = listOf(0f to "Off", 0.25f to "Quiet", 0.5f to "Normal", 1f to "Loud")

/** Player: autoplay of the next episode and the skip-intro button (kept with the account). */
@Composable
fun ColumnScope.PlayerSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    val repository = (LocalContext.current.applicationContext as DalleVanApplication).container.playerPreferencesRepository
    val preferences by repository.preferences.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "autoplay") {
            Box(Modifier.focusProperties { up = navFocusRequester }) {
                SettingsSwitchRow(
                    title = "Autoplay next episode",
                    description = "When an episode ends, offer the next one and start it.",
                    checked = preferences.autoplayNextEpisode,
                    onToggle = { scope.launch { repository.setAutoplayNextEpisode(!preferences.autoplayNextEpisode) } },
                    contentFocusRequester = contentFocusRequester,
                    sidebarFocusRequester = sidebarFocusRequester,
                )
            }
        }
        item(key = "skip_intro") {
            SettingsSwitchRow(
                title = "Skip intro",
                description = "Show the button that jumps past an episode's intro.",
                checked = preferences.skipIntroEnabled,
                onToggle = { scope.launch { repository.setSkipIntroEnabled(!preferences.skipIntroEnabled) } },
                sidebarFocusRequester = sidebarFocusRequester,
            )
        }
    }
}

/** Audio: surround passthrough to the TV or receiver (kept on this device). */
@Composable
fun ColumnScope.AudioSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    val context = LocalContext.current
    // Read once; the player reads the stored value when it starts.
    var passthrough by remember { mutableStateOf(DevicePlayerPrefs.audioPassthrough(context)) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "passthrough") {
            Box(Modifier.focusProperties { up = navFocusRequester }) {
                SettingsSwitchRow(
                    title = "Audio passthrough",
                    description = "Send surround sound (Dolby, DTS) untouched to your TV or receiver to decode.",
                    checked = passthrough,
                    onToggle = {
                        passthrough = !passthrough
                        DevicePlayerPrefs.setAudioPassthrough(context, passthrough)
                    },
                    contentFocusRequester = contentFocusRequester,
                    sidebarFocusRequester = sidebarFocusRequester,
                )
            }
        }
    }
}

/** Sounds: the volume of the navigation sounds (kept on this device). */
@Composable
fun ColumnScope.SoundSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
) {
    val repository = (LocalContext.current.applicationContext as DalleVanApplication).container.soundPreferencesRepository
    val preferences by repository.preferences.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item(key = "header") {
            SettingsSectionHeader("Navigation sounds", "The click as you move around and go back.", horizontalInset = 0.dp)
        }
        NavigationVolumes.forEachIndexed { index, (volume, label) ->
            item(key = label) {
                Box(Modifier.focusProperties { if (index == 0) up = navFocusRequester }) {
                    SettingsOptionRow(
                        label = label,
                        selected = preferences.navigationVolume == volume,
                        onClick = { scope.launch { repository.setNavigationVolume(volume) } },
                        focusRequester = if (index == 0) contentFocusRequester else null,
                    )
                }
            }
        }
    }
}
