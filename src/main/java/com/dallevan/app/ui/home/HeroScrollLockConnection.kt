/*
 * Gates nested scrolling on a shared focus flag that other code updates, so whichever side flips
 * the MutableState toggles the lock without rebuilding the connection.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Consumes nested scroll only while the hero card region is focused.
 */
internal class HeroScrollLockConnection(
    private val heroRegionFocused: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Claims the whole delta in the pre-scroll pass, e.g. available (0, -40) returns (0, -40) when
     * focused, leaving the inner scrollable nothing; otherwise Offset.Zero passes everything
     * through.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
        if (heroRegionFocused.value) available else Offset.Zero
}
