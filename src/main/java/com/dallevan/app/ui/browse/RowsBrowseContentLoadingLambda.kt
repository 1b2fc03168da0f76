/*
 * Composable body shown while browse content loads. For the GRID layout it draws a grid skeleton
 * titled with screenTitle, and for any other layout a rows skeleton. Each branch sits in its own
 * replace group, so a change of layout replaces the earlier skeleton instead of reusing its slots.
 * When the low two bits of changed equal 2 and the composer is skipping, the previous output is
 * kept.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dallevan.app.ui.components.GridLoadingSkeleton
import com.dallevan.app.ui.components.RowsLoadingSkeleton

internal class RowsBrowseContentLoadingLambda(
	private val layout: RowsBrowseLayout,
	private val screenTitle: String
) : Function2<Composer, Int, Unit> {
	override operator fun invoke(composer: Composer, changed: Int) {
		if (changed and 3 == 2 && composer.skipping) {
			composer.skipToGroupEnd()
		}
		else  {
			if (isTraceInProgress()) {
				traceEventStart(-163782234, changed, -1, "com.dallevan.app.ui.browse.RowsBrowseContent.<anonymous>.<anonymous> (RowsBrowseScreen.kt:170)")
			}
			if (layout == RowsBrowseLayout.GRID) {
				composer.startReplaceGroup(473774950)
				GridLoadingSkeleton(title=screenTitle,
					modifier=null, contentPadding=0,
					composer=composer, changed=0,
					changed1=6)
				composer.endReplaceGroup()
			}
			else  {
				composer.startReplaceGroup(473865439)
				RowsLoadingSkeleton(modifier = null, topInset = 0, composer = composer, changed = 0, changed1 = 3)
				composer.endReplaceGroup()
			}
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
