/*
 * Click handler for a subtitle size: it writes the option into the shared size state, which the
 * size rows read to mark the selection, then saves it to device player prefs.
 */
package com.dallevan.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.player.SubtitleSize

internal class SubtitleSizeAction(
    private val option: SubtitleSize,
    private val context: Context,
    private val size: MutableState<SubtitleSize>
) : () -> Unit {
    override fun invoke() {
        size.value = option
        DevicePlayerPrefs.setSubtitleSize(context, option)
    }
}
