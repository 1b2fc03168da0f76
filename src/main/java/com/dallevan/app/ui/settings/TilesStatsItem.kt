/*
 * Wraps WatchStats and a sidebar focus requester so that TilesBlock is rendered through StatBlock
 * inside a lazy list item.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.stats.WatchStats

class TilesStatsItem(
    private val sidebarFocusRequester: FocusRequester,
    private val stats: WatchStats,
) {
    /**
     * Called as an operator from a LazyItemScope; only the sidebar requester is passed on, with
     * null in the first StatBlock slot.
     */
    @Composable
    operator fun LazyItemScope.invoke() = StatBlock(
        null, sidebarFocusRequester,
    ) { TilesBlock(stats) }
}
