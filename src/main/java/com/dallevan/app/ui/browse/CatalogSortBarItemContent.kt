/*
 * Renders one sort pill for each lazy-list index. It reads the sort at that index and marks the
 * pill selected when that sort equals the current one. The pill's click handler calls onSelect
 * with that sort. The handler is kept in the composer's remembered slot and rebuilt only when
 * onSelect or the sort changes, so an ordinary recomposition reuses it. Only the FEATURED sort
 * receives focusRequester, while every pill gets the same focusUp and focusDown.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

class CatalogSortBarItemContent(
	private val items: List<CatalogSort>,
	private val selected: CatalogSort,
	private val onSelect: (CatalogSort) -> Unit,
	private val focusRequester: FocusRequester,
	private val focusUp: FocusRequester,
	private val focusDown: FocusRequester
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
	override operator fun invoke(
		p0: LazyItemScope,
		p1: Int,
		p2: Composer,
		p3: Int
	) {
		sourceInformation(p2, "C152@7074L22:LazyDsl.kt#428nma")
		var p3 = p3
		// Unless the caller already recorded it, sets bit 4 in p3 when the scope changed, or bit 2
		// when it did not.
		if (p3 and 6 == 0) {
			p3 = p3 or (if (p2.changed(p0)) 4 else 2)
		}
		// Same for the index: bit 32 means p1 changed, bit 16 means it did not.
		if (p3 and 48 == 0) {
			p3 = p3 or (if (p2.changed(p1)) 32 else 16)
		}
		// The body is skipped only when both arguments are recorded as unchanged, bits 1 and 128
		// match the expected pattern and the composer allows skipping.
		if (p3 and 147 == 146 && p2.skipping) {
			p2.skipToGroupEnd()
		}
		else  {
			if (isTraceInProgress()) {
				traceEventStart(-632812321, p3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
			}
			val sort = items[p1]
			val selected1: Boolean
			p2.startReplaceGroup(-1665622023)
			if (sort == selected) {
				selected1 = true
			}
			else {
				selected1 = false
			}
			p2.startReplaceGroup(777557913)
			// Reuse the remembered click handler unless onSelect or the sort changed
			val invalid = p2.changed(onSelect) or p2.changed(sort)
			var remembered = p2.rememberedValue()
			if (invalid || remembered === Composer.Empty) {
				remembered = { onSelect.invoke(sort) }
				p2.updateRememberedValue(remembered)
			}
			@Suppress("UNCHECKED_CAST")
			val lambda = remembered as () -> Unit
			p2.endReplaceGroup()
			// Every other sort gets null, so FEATURED is the one pill that focusRequester can
			// focus.
			val focusRequester1 = if (sort == CatalogSort.FEATURED) focusRequester else null
			CatalogSortPill(label = sort.label,
				selected = selected1,
				onClick = lambda,
				focusRequester=focusRequester1,
				focusUp=focusUp,
				focusDown=focusDown,
				composer=p2,
				changed=0, changed1=0)
			p2.endReplaceGroup()
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		}
	}
}
