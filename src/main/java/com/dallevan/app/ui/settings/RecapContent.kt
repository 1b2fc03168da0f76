/*
 * Renders RecapBlock for the given WatchStats through a plain invoke operator that needs no
 * LazyItemScope receiver.
 */
package com.dallevan.app.ui.settings

import androidx.compose.runtime.Composable
import com.dallevan.app.data.stats.WatchStats

class RecapContent(private val stats: WatchStats) {
    @Composable
    operator fun invoke() = RecapBlock(stats)
}
