/*
 * Click handler for a subtitle color: it writes the option into the shared color state first, so
 * Compose readers of that state recompose, then saves the choice to device player prefs.
 */
package com.dallevan.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.player.SubtitleColor

internal class SubtitleColorAction(
    private val option: SubtitleColor,
    private val context: Context,
    private val color: MutableState<SubtitleColor>
) : () -> Unit {
    override fun invoke() {
        color.value = option
        DevicePlayerPrefs.setSubtitleColor(context, option)
    }
}
