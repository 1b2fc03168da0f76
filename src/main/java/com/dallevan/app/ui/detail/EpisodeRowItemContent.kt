/*
 * Draws one episode row of a lazy list by taking the episode at the index, looking up its status,
 * and handing both to EpisodeCard with a click action and a menu action. Each action is kept in
 * the composer's remembered slot inside its own replace group and is rebuilt only when its inputs
 * change.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.history.episodeKey
import com.dallevan.app.data.model.Episode

class EpisodeRowItemContent(
    private val items: List<Episode>,
    private val statuses: Map<String, EpisodeStatus>,
    private val compact: Boolean,
    private val onEpisodeClick: (Episode) -> Unit,
    private val menuEpisodeDelegate: MutableState<Episode?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope, index: Int, composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 cover scope and 0x30 cover index; if the caller left them zero, the composer is
        // asked, setting 0x4 or 0x20 when changed, 0x2 or 0x10 when not.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skipping needs the masked bits to read exactly 0x92, so dirty 0x92 skips but 0x12 does
        // not, and the composer must be skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1684256975)
            // An episode with no entry under its season and episode number gets a null status.
            val status = statuses[episodeKey(item.seasonNumber, item.episodeNumber)]
            val compact = compact
            composer.startReplaceGroup(222770930)
            // Kotlin's or on Booleans evaluates both changed calls, so both run on every pass.
            val onClick = composer.changed(onEpisodeClick) or composer.changed(item)
            val remembered = composer.rememberedValue()
            val result = if (onClick || remembered == Composer.Empty) {
                val clickAction = EpisodeClickAction(onEpisodeClick, item)
                composer.updateRememberedValue(clickAction)
                clickAction
            } else {
                remembered
            } as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(222773072)
            // Only an item change rebuilds the menu action; a new menuEpisodeDelegate alone keeps
            // the old one.
            val onLongClick = composer.changed(item)
            val remembered1 = composer.rememberedValue()
            val result1 = if (onLongClick || remembered1 == Composer.Empty) {
                val menuAction = EpisodeMenuAction(item, menuEpisodeDelegate)
                composer.updateRememberedValue(menuAction)
                menuAction
            } else {
                remembered1
            } as () -> Unit
            composer.endReplaceGroup()
            EpisodeCard(item, status, compact, result, result1, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
