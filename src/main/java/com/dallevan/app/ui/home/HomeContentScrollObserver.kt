package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

/**
 * Observes the content row [LazyListState]'s scroll position and updates
 * [heroRegionFocused] as the user scrolls through the rows.
 *
 * snapshotFlow re-emits on every firstVisibleItemIndex or
 * firstVisibleItemScrollOffset change.
 */
private suspend fun homeContentScrollObserverBody(
    listState: LazyListState,
    heroRegionFocused: MutableState<Boolean>,
) {
    // snapshotFlow emits only when the pair changes, so repeated frames at one position cause no
    // writes.
    snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
        .collect { (index, offset) ->
            // Collapse hero when user is actually scrolling down into rows.
            // The gap between 30px and 120px avoids jitter at the boundary.
            if (index > 0) {
                // Past the first item the offset restarts near 0, so this check stops that small
                // offset from restoring the hero.
                heroRegionFocused.value = false
            } else if (offset > 120) {
                // Offsets from 30 to 120 change nothing. At 80 the hero stays shown when scrolling
                // down and stays collapsed when scrolling up.
                heroRegionFocused.value = false
            } else if (offset < 30) {
                // Back at the top — restore hero on scroll-up.
                heroRegionFocused.value = true
            }
        }
}
