/*
 * Wraps WatchStats and two focus requesters so that HeroBlock is rendered through StatBlock inside
 * a lazy list item.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.stats.WatchStats

class HeroStatsItem(
    private val contentFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val stats: WatchStats,
) {
    /**
     * Unlike the other StatBlock wrappers in this package, this passes contentFocusRequester as
     * the first argument instead of null.
     */
    @Composable
    operator fun LazyItemScope.invoke() = StatBlock(
        contentFocusRequester, sidebarFocusRequester,
    ) { HeroBlock(stats) }
}
