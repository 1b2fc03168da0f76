/*
 * Draws one season pill of a lazy row by taking the season at the index, marking it selected when
 * its number matches selectedSeason, sizing it by compact, and giving SeasonPill a pick action.
 * That action sits in a remembered slot inside its own replace group and is rebuilt only when its
 * inputs change, while scope and index changes use the same bit mask as the episode row.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import com.dallevan.app.data.model.Season

class SeasonRowItemContent(
    private val items: List<Season>,
    private val selectedSeason: Season,
    private val compact: Boolean,
    private val seasons: List<Season>,
    private val pickedDelegate: MutableState<Int>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope, index: Int, composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1685736109)
            val season = item.seasonNumber
            // Compares numbers rather than objects, so a different Season instance with the same
            // number still counts as selected.
            val selected = item.seasonNumber == selectedSeason.seasonNumber
            // Compact rows get 44 dp pills, others 52 dp.
            val pillHeight = Dp(if (compact) 44f else 52f)
            composer.startReplaceGroup(222721979)
            // changedInstance compares by identity, so a new but equal seasons list still rebuilds
            // the action, while a new pickedDelegate alone does not.
            val onClick = composer.changedInstance(seasons) or composer.changedInstance(item)
            val remembered = composer.rememberedValue()
            val result = if (onClick || remembered == Composer.Empty) {
                val action = SeasonPickAction(seasons, item, pickedDelegate)
                composer.updateRememberedValue(action)
                action
            } else {
                remembered
            } as () -> Unit
            composer.endReplaceGroup()
            SeasonPill(season, selected, pillHeight, result, composer, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
