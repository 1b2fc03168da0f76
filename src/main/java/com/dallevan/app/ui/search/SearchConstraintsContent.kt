/*
 * Sizes the search screen to the space its box layout measures, then renders SearchScreenContent.
 * The class holds the screen's list state, view model, focus requesters and mutable UI state, and
 * passes them through unchanged. Only the poster scale is computed here, from the box's maximum
 * width.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import kotlinx.coroutines.CoroutineScope

/**
 * Builds [SearchScreenContent] from [BoxWithConstraintsScope], scaling posters so that seven fit
 * across the available width. Bring-into-view is disabled for the whole search subtree.
 */
internal class SearchConstraintsContent(
    private val listState: LazyListState,
    private val viewModel: SearchViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val uiState: State<SearchUiState>,
    private val recents: State<List<String>>,
    private val onNavigate: (String) -> Unit,
    private val firstResultFocusRequester: FocusRequester,
    private val fieldFocused: MutableState<Boolean>,
    private val fieldFocusRequester: FocusRequester,
    private val navFocusRequester: FocusRequester,
    private val query: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
    private val focusedRowKey: MutableState<String?>,
) {
    /**
     * Takes the box scope as a parameter, so the scale is recomputed from the current maxWidth
     * each time this runs.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val availableWidth = boxScope.maxWidth - MangoDimens.screenPaddingHorizontal * 2
        // Seven posters in a row leave six gaps between them.
        val gaps = MangoDimens.cardSpacing * 6
        // Dividing Dp by Dp gives a plain Float ratio. For example, with maxWidth 1000, padding
        // 40, spacing 12 and posterWidth 140: (920 − 72) / 7 ≈ 121.1, and 121.1 / 140 ≈ 0.87.
        val tileScale = ((availableWidth - gaps) / 7) / MangoDimens.posterWidth
        // The clamp keeps posters from growing past their natural width on wide screens, or
        // shrinking below 30% of it on narrow ones.
        val scaleFactor = tileScale.coerceIn(0.3f, 1.0f)

        // The provided spec reaches only the composables called inside this block.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides MangoMotion.disabledBringIntoViewSpec,
        ) {
            SearchScreenContent(
                listState = listState,
                viewModel = viewModel,
                keyboardController = keyboardController,
                scope = scope,
                uiState = uiState,
                recents = recents,
                posterScaleFactor = scaleFactor,
                onNavigate = onNavigate,
                firstResultFocusRequester = firstResultFocusRequester,
                fieldFocused = fieldFocused,
                fieldFocusRequester = fieldFocusRequester,
                navFocusRequester = navFocusRequester,
                query = query,
                isEditing = isEditing,
                focusedRowKey = focusedRowKey,
            )
        }
    }
}
