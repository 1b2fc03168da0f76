/*
 * Draws one subtitle-size row of a lazy list; the row shows as selected when its size equals the
 * shared size state, and clicking it writes that size to the state and to device player prefs.
 */
package com.dallevan.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dallevan.app.ui.player.SubtitleSize

internal class SizeOptionItem(
    private val items: List<SubtitleSize>,
    private val context: Context,
    private val size: MutableState<SubtitleSize>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Rebuilt only when the option or the context changes.
        val onClick = remember(option, context) {
            SubtitleSizeAction(option, context, size)
        }

        SettingsOptionRow(
            label = option.label,
            selected = size.value == option,
            onClick = onClick
        )
    }
}
