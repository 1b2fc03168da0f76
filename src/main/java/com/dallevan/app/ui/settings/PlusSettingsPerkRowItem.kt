/*
 * Renders one row of perk tiles as a lazy list item, and every tile reads the paywall value from
 * the shared status state. Each tile gets an equal weighted share of the width, and the row's
 * height is its intrinsic minimum.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.plus.PlusStatus

internal class PlusSettingsPerkRowItem(
    private val row: List<PlusPerk>,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // IntrinsicSize.Min on the row, combined with fillMaxHeight on each tile, stretches every
        // tile to the height of the tallest tile.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the first tile gets sidebarFocusRequester, and the other tiles get null.
            row.forEachIndexed { index, perk ->
                PerkTile(
                    perk,
                    statusState.value.paywall,
                    Modifier.weight(1.0f).fillMaxHeight(),
                    if (index == 0) sidebarFocusRequester else null,
                )
            }
            // A row with one perk adds a spacer of equal weight, so that tile fills half the width
            // instead of all of it.
            if (row.size == 1) Spacer(Modifier.weight(1.0f))
        }
    }
}
