/*
 * Composes one row of a lazy track menu for each index. It records whether the scope and index
 * changed, skips the row when Compose allows, and otherwise draws a MenuOptionRow for
 * items[index]. The row's click action is remembered per track and onSelect. Only the first row
 * receives the shared focus requester. Replace groups and trace events open and close in matching
 * pairs, so any new early return must close them too.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import com.dallevan.app.ui.player.overlay.MenuOptionRow

internal class TrackOptionItem(
    private val items: List<VlcTrack>,
    private val selectedId: Int,
    private val onSelect: (VlcTrack) -> Unit,
    private val firstFocus: FocusRequester,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedBits: Int,
    ) {
        var changedBits = changedBits
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // If the caller left scope's bits unset, 4 marks scope as changed and 2 marks it as
        // unchanged.
        if ((changedBits and 6) == 0) {
            changedBits =
                changedBits or (if (composer.changed(scope)) 4 else 2)
        }
        // Index uses the same scheme in the next bits, with 32 for changed and 16 for unchanged.
        if ((changedBits and 48) == 0) {
            changedBits =
                changedBits or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked bits to equal 146: scope unchanged (2), index unchanged (16),
        // bit 128 set and bit 1 clear.
        if ((changedBits and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    changedBits,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            val track: VlcTrack = items[index]
            composer.startReplaceGroup(-350925384)
            // A negative id marks the off entry, which gets the label Off.
            val name: String? = if (track.id < 0) "Off" else track.name

            val selected: Boolean = track.id == selectedId
            composer.startReplaceGroup(819969027)

            val inputsChanged: Boolean = composer.changed(onSelect) or
                    composer.changed(track)
            var remembered: Any? = composer.rememberedValue()
            // Rebuilt only when onSelect or the track changed, so the same action object survives
            // other recompositions.
            if (inputsChanged || remembered === Composer.Companion.Empty) {
                remembered = SelectTrackAction(onSelect, track)

                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick: () -> Unit = remembered as () -> Unit
            composer.endReplaceGroup()

            MenuOptionRow(
                label = name,
                selected = selected,
                onClick = onClick,
                focusRequester = if (index == 0) firstFocus else null,
                composer = composer,
                changed = 0,
                changed1 = 40,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
