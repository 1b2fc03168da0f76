/*
 * Renders a search failure as one lazy-list text item: the error state's message in the error
 * colour, padded to the screen margin.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.errorCoral

@Composable
internal fun LazyItemScope.SearchErrorItem(state: SearchUiState) {
    // The cast assumes this item is only shown for SearchUiState.Error, and any other state throws
    // ClassCastException.
    Text(
        text = (state as SearchUiState.Error).message,
        style = MaterialTheme.typography.bodyMedium,
        color = errorCoral,
        modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
    )
}
