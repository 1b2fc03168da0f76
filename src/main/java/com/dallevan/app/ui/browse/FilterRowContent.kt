/*
 * Draws the filter row as one horizontal row of filter pills inside a lazy list item. Each pill
 * shows one option label. A pill is marked selected when its position equals selectedFilterIndex,
 * and a click reports that position through onFilterSelected. Each pill also gets the focus
 * requester at the same position. Key events are caught before the pills see them and go to
 * navKeyHandler along with the scope, list state and navigation-region focus state.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.FilterPill
import com.dallevan.app.ui.theme.MangoDimens

import kotlinx.coroutines.CoroutineScope

/**
 * 筛选行内容：横排 [FilterPill]，按键预处理交给导航区处理。
 */
internal class FilterRowContent(
    private val coroutineScope: CoroutineScope,
    private val navRegionFocused: MutableState<Boolean>,
    private val listState: LazyListState,
    private val navFocusRequester: FocusRequester,
    private val filterOptions: List<String>,
    private val selectedFilterIndex: Int,
    private val onFilterSelected: (Int) -> Unit,
    private val filterChipFocusRequesters: List<FocusRequester>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The key handler is remembered by scope and list state, so it is rebuilt only when either
        // of them changes.
        Row(
            modifier = Modifier
                .padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = 8.dp,
                )
                .onPreviewKeyEvent(
                    remember(coroutineScope, listState) {
                        { navKeyHandler(it, coroutineScope, navRegionFocused, listState, navFocusRequester) }
                    }
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // filterChipFocusRequesters needs at least as many entries as filterOptions, or the
            // index lookup throws.
            filterOptions.forEachIndexed { index, label ->
                FilterPill(
                    text = label,
                    selected = index == selectedFilterIndex,
                    onClick = { onFilterSelected(index) },
                    focusRequester = filterChipFocusRequesters[index],
                )
            }
        }
    }
}
