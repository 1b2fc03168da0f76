/*
 * Draws the subtitles on/off row of a lazy list from the subtitlesEnabled preference. The view
 * model's setter is the toggle callback, and the three focus requesters go to the row unchanged.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.model.PlayerPreferences

internal class SubtitlesToggleItem(
    private val viewModel: SubtitleSettingsViewModel,
    private val contentFocusRequester: FocusRequester,
    private val navFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val preferences: State<PlayerPreferences>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val enabled = preferences.value.subtitlesEnabled
        // Remembering the bound reference keyed on the view model keeps one callback instance
        // across recompositions, so the row is not handed a new function object each time.
        val onToggle = remember(viewModel) { viewModel::setSubtitlesEnabled }
        SubtitlesToggleRow(
            enabled = enabled,
            onToggle = onToggle,
            contentFocusRequester = contentFocusRequester,
            navFocusRequester = navFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester
        )
    }
}
