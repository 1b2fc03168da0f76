/*
 * Builds the top item of the search list: a recent-searches row, but only when there are recents,
 * followed by fixed helper text. Choosing a recent submits it to the view model and also writes it
 * into the shared query state, so the search field shows what was searched. Removing or clearing
 * recents goes straight to the view model. Moving up out of the row lands on the given focus
 * requester.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Recent searches (when there are any) followed by the helper text, as one
 * lazy item.
 */
@Composable
internal fun LazyItemScope.SearchHeaderItem(
    model: SearchViewModel,
    scope: CoroutineScope,
    listState: LazyListState,
    requester: FocusRequester,
    recents: State<List<String>>,
    query: MutableState<String>,
    focusedRowKey: MutableState<String?>,
) {
    Column {
        // Reading recents.value subscribes this item to the state, so the row appears or
        // disappears as the list changes, and an empty list leaves only the helper text.
        if (recents.value.isNotEmpty()) {
            // The callback is remembered per model and calls submit before updating query.
            val onSearch = remember(model) {
                { q: String ->
                    model.submit(q)
                    query.value = q
                }
            }
            // These method references are remembered per model so RecentSearches gets the same
            // callback instances across recompositions.
            val onRemove: (String) -> Unit = remember(model) { model::removeSearch }
            val onClear: () -> Unit = remember(model) { model::clearRecents }
            // Focusing a recent chip scrolls the list back to the top through the shared helper.
            val onFocused = remember(scope, listState) { { backToTop(scope, focusedRowKey, listState) } }
            RecentSearches(
                recents = recents.value,
                onSearch = onSearch,
                onRemove = onRemove,
                onClear = onClear,
                onFocused = onFocused,
                upFocusRequester = requester,
            )
        }
        // The helper text is shown whether or not there are recents.
        Text(
            text = "Search for movies and TV shows across your installed addons.",
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            modifier = Modifier.padding(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 8.dp,
            ),
        )
    }
}
