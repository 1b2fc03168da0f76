/*
 * Wraps WatchStats and a sidebar focus requester so that HeatBlock is rendered through StatBlock
 * inside a lazy list item.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.stats.WatchStats

class HeatStatsItem(
    private val sidebarFocusRequester: FocusRequester,
    private val stats: WatchStats,
) {
    /**
     * As an extension operator on LazyItemScope, this can only be called from inside a lazy list
     * item, and it passes null as StatBlock's first argument.
     */
    @Composable
    operator fun LazyItemScope.invoke() = StatBlock(
        null, sidebarFocusRequester,
    ) { HeatBlock(stats) }
}
