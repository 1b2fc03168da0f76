/*
 * Nested-scroll connection that lets the grid scroll normally unless the shared nav-region focus
 * flag is set.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class RowsBrowseGridContentNavScrollLock(
    private val navRegionFocusedState: MutableState<Boolean>,
) : NestedScrollConnection {
    // Consumes all scrolling while the nav region has focus.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Offset.Zero consumes nothing, so the list scrolls as usual.
        if (!navRegionFocusedState.value) return Offset.Zero
        return available
    }
}
