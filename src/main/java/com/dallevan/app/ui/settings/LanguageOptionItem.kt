/*
 * Draws one subtitle-language row of a lazy list; the row shows as selected when the option's code
 * equals the default subtitle language in the current preferences, and clicking it sets that
 * preference through the view model.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dallevan.app.data.model.PlayerPreferences

internal class LanguageOptionItem(
    private val items: List<SubtitleLanguageOption>,
    private val viewModel: SubtitleSettingsViewModel,
    private val preferences: State<PlayerPreferences>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Keyed on the view model and the option, so the click handler is rebuilt only when one of
        // them changes.
        val onClick = remember(viewModel, option) {
            SubtitleLanguageAction(viewModel, option)
        }

        SettingsOptionRow(
            label = option.label,
            selected = option.code == preferences.value.defaultSubtitleLanguage,
            onClick = onClick
        )
    }
}
