/*
 * A D-pad-driven dropdown: DropdownPicker draws a pill button whose click flips an `open` flag,
 * and while that flag is set it shows a focusable Popup holding DropdownPanel. The panel jumps to
 * the clamped selected index, waits one frame, then requests focus on that row. Each row reports
 * when it gains focus, and the panel scrolls that row fully into view. Picking a row closes the
 * popup and calls onSelect only when the index changed. When `open` goes from true to false, focus
 * is requested back on the button.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.DividerSubtle
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoBackgroundElevated
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.MangoSurfaceHigh
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary

/**
 * Button min heights for the normal and compact sizes; each is also added to the popup's vertical
 * offset.
 */
private val ButtonHeight = 36.dp
private val CompactButtonHeight = 28.dp
/**
 * Row height also caps the list at seven rows, 7 × 38 = 266dp; the 2dp row spacing is not counted
 * in that cap.
 */
private val RowHeight = 38.dp

/**
 * A TV-focusable dropdown picker: a labelled button that opens a scrollable
 * option list. Both the button and every option are focus targets, so the
 * picker can be driven with the D-pad.
 *
 * [buttonLabel] is shown on the button; [options] are the selectable values
 * and [selectedIndex] their current position. [onSelect] is invoked with the
 * newly chosen index.
 */
@Composable
fun DropdownPicker(
    buttonLabel: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    buttonRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    downRequester: FocusRequester? = null,
    compact: Boolean = false,
    highlighted: Boolean = false,
) {
    // Used both as the button's min height and in the popup offset, so the popup sits the same
    // distance below either button size.
    val buttonHeight = if (compact) CompactButtonHeight else ButtonHeight
    val highlightedTextColor = if (highlighted) MangoBackground else TextPrimary
    // `wasOpen` keeps the previous value of `open` so the effect below reacts only to a close; on
    // first composition both are false and no focus request is made.
    var open by remember { mutableStateOf(false) }
    var wasOpen by remember { mutableStateOf(false) }
    // Focus returns to the button after the popup closes.
    val buttonFocus = buttonRequester ?: remember { FocusRequester() }

    // Runs on each change of `open`. After a pick or a dismiss, open is false and wasOpen is true,
    // so focus goes back to the button. runCatching swallows any exception from requestFocus, so a
    // requester that cannot take focus does not fail the effect.
    LaunchedEffect(open) {
        if (wasOpen && !open) {
            runCatching { buttonFocus.requestFocus() }
        }
        // Set after the check, so the check compares against the state from before this change.
        wasOpen = open
    }

    Box(modifier = modifier) {
        // Clicking toggles `open`. The same requester is also the target for focus return, so a
        // caller-supplied buttonRequester gets focus back too.
        TvFocusSurface(
            onClick = { open = !open },
            focusRequester = buttonFocus,
            shape = RoundedCornerShape(50),
            modifier = Modifier.heightIn(min = buttonHeight),
            focusedBorderWidth = 0.dp,
            focusedContainerColor = if (highlighted) ArcAccent else MangoSurfaceHigh,
            upFocusRequester = upRequester,
            downFocusRequester = downRequester,
            glow = false,
        ) {
            val labelStyle = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelLarge
            Row(
                modifier = if (compact) {
                    Modifier.padding(start = 11.dp, top = 5.dp, end = 6.dp, bottom = 5.dp)
                } else {
                    Modifier.padding(start = 16.dp, top = 7.dp, end = 10.dp, bottom = 7.dp)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = buttonLabel,
                    color = highlightedTextColor,
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = labelStyle,
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    imageVector = if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = if (highlighted) MangoBackground else TextSecondary,
                    modifier = Modifier.size(if (compact) 16.dp else 20.dp),
                )
            }
        }

        // The popup exists only while open; closing removes DropdownPanel from composition, and
        // its state is reset for the next opening.
        if (open) {
            val density = LocalDensity.current
            // The offset is converted from dp to pixels: the popup's top starts 46dp below the Box
            // top for the normal button and 38dp for the compact one. A focusable popup takes key
            // input. A dismiss only clears `open`, and the effect above restores focus.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, with(density) { (buttonHeight + 10.dp).roundToPx() }),
                properties = PopupProperties(focusable = true),
                onDismissRequest = { open = false },
            ) {
                // Picking the row that is already selected just closes the popup; onSelect is
                // skipped when the index equals selectedIndex.
                DropdownPanel(
                    options = options,
                    selectedIndex = selectedIndex,
                    onPick = { index ->
                        open = false
                        if (index != selectedIndex) onSelect(index)
                    },
                )
            }
        }
    }
}

/**
 * Shows the options in a height-capped list and moves focus to the selected row when it first
 * appears. It also keeps whichever row gains focus scrolled fully inside the viewport.
 */
@Composable
private fun DropdownPanel(
    options: List<String>,
    selectedIndex: Int,
    onPick: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // The row to latch focus onto as soon as the popup opens. We give it a
    // stable FocusRequester and move focus there after scrolling to it and
    // waiting one frame (see below).
    val selectedFocusRequester = remember { FocusRequester() }
    // Clamps into the valid index range, for example 9 with 5 options gives 4 and -2 gives 0. The
    // upper bound is floored at 0 because coerceIn(0, -1) would throw on an empty list. The empty
    // case yields 0, but no row exists and the effect below returns early.
    val safeSelectedIndex = selectedIndex.coerceIn(0, (options.size - 1).coerceAtLeast(0))

    // Keyed on Unit, so it runs once each time the panel enters composition, which is once per
    // popup opening.
    LaunchedEffect(Unit) {
        if (options.isEmpty()) return@LaunchedEffect
        // Jumps without animation, so the selected row is already placed before it is asked to
        // take focus.
        listState.scrollToItem(safeSelectedIndex)
        // The selected row is not focus-eligible until it has been composed and
        // measured.
        withFrameNanos { }
        runCatching { selectedFocusRequester.requestFocus() }
    }

    // Keep the focused row fully inside the list viewport.
    var focusedIndex by remember { mutableStateOf(-1) }
    // Starts at -1, so nothing happens until a row reports focus. Offsets are pixels relative to
    // the viewport. If the row is visible and its top is not clipped but its bottom passes the
    // viewport end, the list scrolls by the overflow. For example, offset 250, size 38 and end 266
    // scroll by 22. If the row is not laid out, or its top is above the start, animateScrollToItem
    // brings it to the top. Refocusing the same index does not rerun this effect.
    LaunchedEffect(focusedIndex) {
        if (focusedIndex < 0) return@LaunchedEffect
        val info = listState.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == focusedIndex }
        if (item != null && item.offset >= info.viewportStartOffset) {
            if (item.offset + item.size > info.viewportEndOffset) {
                listState.animateScrollBy((item.offset + item.size - info.viewportEndOffset).toFloat())
            }
        } else {
            listState.animateScrollToItem(focusedIndex)
        }
    }

    val panelShape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .widthIn(min = 220.dp, max = 300.dp)
            .background(MangoBackgroundElevated, panelShape)
            .border(1.dp, DividerSubtle, panelShape)
            .padding(8.dp),
    ) {
        // The option list brings focused rows into view with the faster spec.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides MangoMotion.fastBringIntoViewSpec,
        ) {
            // The height is capped at seven rows; shorter option lists make the column shrink to
            // its content.
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.heightIn(max = RowHeight * 7),
            ) {
                // Only the row at the clamped selected index gets the shared requester that the
                // opening effect focuses; every other row passes null.
                itemsIndexed(options) { index, label ->
                    val isSelected = index == safeSelectedIndex
                    // Each row's onFocusChanged writes its index into focusedIndex when it gains
                    // focus, and that drives the scroll effect above.
                    TvFocusSurface(
                        onClick = { onPick(index) },
                        focusRequester = if (isSelected) selectedFocusRequester else null,
                        shape = RoundedCornerShape(8.dp),
                        focusedScale = 1f,
                        focusedContainerColor = Color.Transparent,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = RowHeight),
                        onFocusChanged = { focused -> if (focused) focusedIndex = index },
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // A weight with fill = false lets a long label shrink and ellipsize,
                            // leaving room for the check icon, without stretching short labels.
                            Text(
                                text = label,
                                color = TextPrimary,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                modifier = Modifier.weight(1f, fill = false),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Only the selected row gets the spacer and check icon, next to its
                            // bold label.
                            if (isSelected) {
                                Spacer(Modifier.width(12.dp))
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = "Selected",
                                    tint = ArcAccent,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
