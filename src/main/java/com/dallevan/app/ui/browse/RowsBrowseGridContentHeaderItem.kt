/*
 * Composes the grid's header item as a title row built from screenTitle and the optional
 * headerAction. Its BrowseHeaderFocus connects the header and navigation-bar focus requesters with
 * the first control below the header. That control is the chip of the selected filter when a
 * filter bar is shown, and the sort bar otherwise.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

internal class RowsBrowseGridContentHeaderItem(
	private val screenTitle: String,
	private val headerAction: (@Composable (BrowseHeaderFocus) -> Unit)?,
	private val headerFocusRequester: FocusRequester,
	private val navFocusRequester: FocusRequester,
	private val hasFilterBar: Boolean,
	private val filterChipFocusRequesters: List<FocusRequester>,
	private val selectedFilterIndex: Int,
	private val sortBarFocusRequester: FocusRequester
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override operator fun invoke(
		p0: LazyItemScope,
		p1: Composer,
		p2: Int
	) {
		// Reuses the previous output when p2 masked with 17 equals 16 and the composer is
		// skipping.
		if (p2 and 17 == 16 && p1.skipping) {
			p1.skipToGroupEnd()
		}
		else  {
			if (isTraceInProgress()) {
				traceEventStart(915111634, p2, -1, "com.dallevan.app.ui.browse.RowsBrowseGridContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RowsBrowseScreen.kt:898)")
			}
			BrowseTitleRow(
				title = screenTitle,
				headerAction = headerAction,
				headerFocus = BrowseHeaderFocus(
					headerFocusRequester = headerFocusRequester,
					navFocusRequester = navFocusRequester,
					firstContentFocusRequester = if (hasFilterBar) filterChipFocusRequesters.getOrNull(selectedFilterIndex) else sortBarFocusRequester
				),
				composer = p1, changed = 0
			)
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
