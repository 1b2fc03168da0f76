/*
 * Builds the subtitles pane as one LazyColumn. The on/off switch and the language list are backed
 * by SubtitleSettingsViewModel, which reads the player preferences StateFlow and writes through
 * its repository in coroutines. The size and colour lists are held in remembered state, seeded
 * once from DevicePlayerPrefs. SettingsOptionRow draws each choice with a check on the selected
 * one. SubtitlesToggleRow wraps the switch so that Up leads to the nav bar.
 */
package com.dallevan.app.ui.settings

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.PlayerPreferences
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.player.SubtitleColor
import com.dallevan.app.ui.player.SubtitleSize
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The languages offered as the default; null follows the device's language. */
private val SubtitleLanguages = listOf(
    SubtitleLanguageOption(null, "Device language"),
    SubtitleLanguageOption("en", "English"),
    SubtitleLanguageOption("es", "Spanish"),
    SubtitleLanguageOption("fr", "French"),
    SubtitleLanguageOption("de", "German"),
    SubtitleLanguageOption("it", "Italian"),
    SubtitleLanguageOption("pt", "Portuguese"),
    SubtitleLanguageOption("nl", "Dutch"),
    SubtitleLanguageOption("pl", "Polish"),
    SubtitleLanguageOption("tr", "Turkish"),
    SubtitleLanguageOption("ar", "Arabic"),
    SubtitleLanguageOption("ja", "Japanese"),
)

/**
 * Subtitles: on or off and the default language (kept with the account), then the size and colour
 * the player draws them in (kept on this device).
 */
@Composable
fun ColumnScope.SubtitleSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    model: SubtitleSettingsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val preferences = model.preferences.collectAsStateWithLifecycle()
    // Size and colour are read from DevicePlayerPrefs only once and kept in remembered state. A
    // later change made elsewhere is not picked up until the pane is composed again.
    val size = remember { mutableStateOf(DevicePlayerPrefs.subtitleSize(context)) }
    val color = remember { mutableStateOf(DevicePlayerPrefs.subtitleColor(context)) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item(key = "toggle") {
            // The nav requester goes to the toggle row, the first row of the list.
            SubtitlesToggleItem(model, contentFocusRequester, navFocusRequester, sidebarFocusRequester, preferences)(this)
        }
        item(key = "language_header") {
            SettingsSectionHeader("Language", "Subtitles in this language are picked first.", horizontalInset = 0.dp)
        }
        // Each section's keys carry their own prefix, so language, size and colour rows never
        // collide. The Device language option has a null code and gets the key language_null,
        // which stays unique because it is the only null.
        items(SubtitleLanguages.size, key = { "language_${SubtitleLanguages[it].code}" }) { index ->
            LanguageOptionItem(SubtitleLanguages, model, preferences)(this, index)
        }
        item(key = "size_header") {
            SettingsSectionHeader("Size", "How large the player draws subtitles.", horizontalInset = 0.dp)
        }
        // Size and colour rows are keyed by each option's wire value.
        items(SubtitleSize.entries.size, key = { "size_${SubtitleSize.entries[it].wire}" }) { index ->
            SizeOptionItem(SubtitleSize.entries, context, size)(this, index)
        }
        item(key = "color_header") {
            SettingsSectionHeader("Colour", "The colour of the subtitle text.", horizontalInset = 0.dp)
        }
        items(SubtitleColor.entries.size, key = { "color_${SubtitleColor.entries[it].wire}" }) { index ->
            val option = SubtitleColor.entries[index]
            // The check follows the remembered colour state. The click action is remembered per
            // option and context, so the same object is reused across recompositions, and it
            // receives the colour state.
            SettingsOptionRow(
                label = option.label,
                selected = color.value == option,
                onClick = remember(option, context) { SubtitleColorAction(option, context, color) },
            )
        }
    }
}

/** The subtitles on/off switch; Up from it goes to the nav bar. */
@Composable
fun SubtitlesToggleRow(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    contentFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    // focusProperties makes Up, from anything focused inside this box, go to the nav bar instead
    // of the default search for the item above.
    Box(Modifier.focusProperties { up = navFocusRequester }) {
        // A click passes the opposite of the current enabled value to onToggle.
        SettingsSwitchRow(
            title = "Subtitles",
            description = "Show subtitles when a video starts.",
            checked = enabled,
            onToggle = { onToggle(!enabled) },
            contentFocusRequester = contentFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
        )
    }
}

/** One choice of a list: its label, with a check when it is the chosen one. */
@Composable
fun SettingsOptionRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
) {
    // A full-width row with rounded corners and a 1.01 focus scale. focusRequester and
    // leftFocusRequester are optional, so plain list rows can leave them out.
    TvFocusSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
        focusedScale = 1.01f,
        containerColor = mangoSurface,
        focusRequester = focusRequester,
        leftFocusRequester = leftFocusRequester,
        contentColor = textPrimary,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take all the width left of the 18 dp check slot.
            Text(
                label,
                color = if (selected) textPrimary else textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            if (selected) {
                Icon(Icons.Filled.Check, contentDescription = "Selected", tint = arcAccent, modifier = Modifier.size(18.dp))
            } else {
                // An empty 18 dp spacer matches the check icon's size, so labels line up whether
                // or not a row is selected.
                Spacer(Modifier.size(18.dp))
            }
        }
    }
}

/** The subtitle options kept in the [PlayerPreferences]. */
class SubtitleSettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This cast requires DalleVanApplication to be the app's Application class.
     */
    private val repository = (app as DalleVanApplication).container.playerPreferencesRepository

    /**
     * The repository's StateFlow is exposed directly, so the pane always has a current value to
     * start from.
     */
    val preferences: StateFlow<PlayerPreferences> = repository.preferences

    fun setSubtitlesEnabled(enabled: Boolean) {
        // The write runs on viewModelScope, so this call returns at once, and the write is
        // cancelled if the ViewModel is cleared before it completes.
        viewModelScope.launch { repository.setSubtitlesEnabled(enabled) }
    }

    fun setDefaultSubtitleLanguage(language: String?) {
        // A null language means follow the device, matching the first option in SubtitleLanguages.
        viewModelScope.launch { repository.setDefaultSubtitleLanguage(language) }
    }
}
