package com.dallevan.app.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.streaming.TopTenState
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.theme.MangoBackground

private const val ALL_GENRES_LABEL = "All genres"
const val GRID_COLUMNS = 7
private const val WIDE_COLUMNS = 5
private const val PLACEHOLDER_ROWS = 3
private val SERVICE_SIDE_PADDING = 24.dp
private val SERVICE_GAP = 9.dp

/**
 * Chooses the screen body from uiState and layout, always on a full-size box painted with
 * MangoBackground.
 */
@Composable
fun RowsBrowseContent(
    screenTitle: String,
    navLabel: String,
    uiState: RowsBrowseUiState,
    onNavigate: (String) -> Unit,
    onRetry: () -> Unit,
    emptyMessage: String = "Nothing to show here right now.",
    layout: RowsBrowseLayout = RowsBrowseLayout.ROWS,
    onRefresh: () -> Unit = {},
    genres: List<String> = emptyList(),
    columns: Int = 0,
    onIndexChange: (Int) -> Unit = {},
    headerContent: (@Composable (BrowseHeaderFocus) -> Unit)? = null,
    showTitle: Boolean = false,
    topTenState: TopTenState? = null
) {
    val editorialTopTenState = topTenState

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MangoBackground)
    ) {
        when (uiState) {
            is RowsBrowseUiState.Loading -> {
                // While loading, a non-null top-ten state overrides layout and forces the title
                // on, whatever showTitle says.
                if (editorialTopTenState != null) {
                    // With a top-ten state the loading view is the grid in its loading form.
                    RowsBrowseGridContent(
                        screenTitle = screenTitle,
                        navLabel = navLabel,
                        items = emptyList(),
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        onRefresh = onRefresh,
                        showTitle = true,
                        topTenState = editorialTopTenState,
                        isLoading = true
                    )
                } else {
                    // Placeholder loading and errors share one wrapper that keeps navLabel and
                    // onNavigate, so navigation stays available before content exists.
                    RowsBrowseTransientState(
                        navLabel = navLabel,
                        onNavigate = onNavigate
                    ) {
                        RowsBrowseLoadingPlaceholder(
                            layout,
                            screenTitle
                        )
                    }
                }
            }
            is RowsBrowseUiState.Error -> {
                RowsBrowseTransientState(
                    navLabel = navLabel,
                    onNavigate = onNavigate
                ) {
                    FullScreenErrorState(
                        message = uiState.message,
                        onRetry = onRetry
                    )
                }
            }
            is RowsBrowseUiState.Loaded -> {
                if (layout == RowsBrowseLayout.GRID) {
                    // In grid layout, columns is passed on as the selected genre index and
                    // onIndexChange as the genre-change callback.
                    RowsBrowseGridContent(
                        screenTitle = screenTitle,
                        navLabel = navLabel,
                        items = uiState.sections.flatMap { it.items },
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        onRefresh = onRefresh,
                        genres = genres,
                        genreIndex = columns,
                        onGenreChange = onIndexChange,
                        headerContent = headerContent,
                        showTitle = showTitle,
                        topTenState = editorialTopTenState
                    )
                } else {
                    // The rows layout keeps sections apart and gets no refresh, header, title flag
                    // or top-ten state.
                    RowsBrowseLoadedContent(
                        screenTitle = screenTitle,
                        navLabel = navLabel,
                        sections = uiState.sections,
                        onNavigate = onNavigate,
                        emptyMessage = emptyMessage,
                        genres = genres,
                        columns = columns,
                        onIndexChange = onIndexChange
                    )
                }
            }
        }
    }
}
