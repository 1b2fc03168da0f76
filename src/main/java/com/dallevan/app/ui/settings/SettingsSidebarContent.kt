/*
 * Builds the settings screen as a fixed-width, scrollable category rail next to a content pane
 * that takes the remaining width. It runs inside a ColumnScope so the whole row can claim the
 * parent's leftover height. The rail walks SettingsGroups and emits a header for each group and a
 * row for each category. A click either selects the category through onSelect or, for a Plus-gated
 * category while plusActive is false, writes a PlusAsk into lockedAsk. Focus requesters link the
 * rows to the pane, and the caller's pane lambda draws the selected category.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.ui.plus.PICKED_ASK
import com.dallevan.app.ui.plus.PLUS_SETTINGS_ASK
import com.dallevan.app.ui.plus.PlusAsk
import com.dallevan.app.ui.theme.DividerSubtle
import com.dallevan.app.ui.theme.MangoBackgroundElevated
import com.dallevan.app.ui.theme.TextTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Left rail (grouped categories) + content pane on solid panels.
 */
@Composable
private fun ColumnScope.SettingsSidebarContent(
    sidebarScroll: ScrollState,
    selected: SettingsCategory,
    plusActive: Boolean,
    rowFocusRequesterFor: (SettingsCategory) -> FocusRequester,
    navFocusRequester: FocusRequester,
    paneContentFocusRequester: FocusRequester,
    sidebarScope: CoroutineScope,
    lockedAsk: MutableState<PlusAsk>,
    onSelect: (SettingsCategory) -> Unit,
    pane: @Composable (SettingsCategory, FocusRequester) -> Unit,
) {
    // weight(1f) is available only through the ColumnScope receiver, so this row fills the height
    // the parent column has left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
    ) {
        // Padding comes before clip, background and border, so the 16dp end gap and the bottom gap
        // sit outside the painted card.
        Column(
            modifier = Modifier
                .width(300.dp)
                .fillMaxHeight()
                .padding(end = 16.dp, bottom = SettingsCardBottomGap)
                .clip(RoundedCornerShape(18.dp))
                .background(MangoBackgroundElevated)
                .border(1.dp, DividerSubtle, RoundedCornerShape(18.dp)),
        ) {
            // verticalScroll is applied before padding, so the 10dp and 16dp insets scroll along
            // with the rows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(sidebarScroll)
                    .padding(horizontal = 10.dp, vertical = 16.dp),
            ) {
                SettingsGroups.forEachIndexed { groupIndex, group ->
                    val (title, items) = group
                    // The first header gets no top padding, and later headers get 14dp, which is
                    // the only spacing between groups.
                    Text(
                        text = title.uppercase(),
                        color = TextTertiary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                        modifier = Modifier.padding(
                            start = 10.dp,
                            top = if (groupIndex == 0) 0.dp else 14.dp,
                            bottom = 4.dp,
                        ),
                    )
                    // Only PLUS_SETTINGS and RECOMMENDATIONS can be locked, and only while
                    // plusActive is false; otherwise they act like ordinary rows.
                    items.forEachIndexed { itemIndex, item ->
                        val rowLockedVip = item == SettingsCategory.PLUS_SETTINGS ||
                            item == SettingsCategory.RECOMMENDATIONS
                        SettingsSidebarRow(
                            category = item,
                            selected = item == selected,
                            locked = rowLockedVip && !plusActive,
                            onClick = {
                                if (rowLockedVip && !plusActive) {
                                    // RECOMMENDATIONS maps to PICKED_ASK, and by the check above
                                    // the else branch can only be PLUS_SETTINGS. onSelect is
                                    // skipped, so selected does not change.
                                    lockedAsk.value = when (item) {
                                        SettingsCategory.RECOMMENDATIONS -> PICKED_ASK
                                        else -> PLUS_SETTINGS_ASK
                                    }
                                } else {
                                    onSelect(item)
                                }
                            },
                            focusRequester = rowFocusRequesterFor(item),
                            firstRowFocusRequester = navFocusRequester.takeIf {
                                // takeIf passes navFocusRequester to the first row of the first
                                // group only and null to every other row, so exactly one row is
                                // bound to it.
                                groupIndex == 0 && itemIndex == 0
                            },
                            paneFocusRequester = paneContentFocusRequester,
                            onFirstRowFocused = if (groupIndex == 0 && itemIndex == 0) {
                                { sidebarScope.launch { sidebarScroll.animateScrollTo(0) } }
                            } else {
                                // For the first row, animateScrollTo is a suspend call, so it is
                                // launched in sidebarScope to scroll the rail back to the top;
                                // other rows get no callback.
                                null
                            },
                        )
                        // Spacers go only between rows of a group, not after its last row.
                        if (itemIndex != items.lastIndex) Spacer(Modifier.height(4.dp))
                    }
                }
            }
        }

        // The pane's weight(1f) takes the row width left after the 300dp rail. Its inner padding
        // has no bottom value, so content can reach the card's bottom edge.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(bottom = SettingsCardBottomGap)
                .clip(RoundedCornerShape(18.dp))
                .background(MangoBackgroundElevated)
                .border(1.dp, DividerSubtle, RoundedCornerShape(18.dp))
                .padding(start = 28.dp, top = 20.dp, end = 28.dp),
        ) {
            // The pane gets the same requester that the selected category's row holds, so the pane
            // can address that row's focus.
            pane(selected, rowFocusRequesterFor(selected))
        }
    }
}
