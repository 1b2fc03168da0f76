package com.dallevan.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.provider.ProviderRegistry

@Composable
fun StreamingScreen(
    onNavigate: (String) -> Unit,
    model: StreamingViewModel = viewModel(),
) {
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()
    // Navigate home when the current service isn't offered by the loaded providers.
    LaunchedEffect(providers) {
        // An empty list means providers have not loaded yet. Checking it then would find no
        // services and always send the user home.
        if (providers.isNotEmpty()) {
            val services = ProviderRegistry.streamingServices(providers)
            if (model.service !in services) onNavigate("home")
        }
    }
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val moreComing by model.moreComing.collectAsStateWithLifecycle()
    val topTen by model.topTen.collectAsStateWithLifecycle()
    // An unknown service id falls back to the generic title.
    val title = com.dallevan.app.data.provider.streamingServiceById(model.service)?.name ?: "Streaming"
    RowsBrowseContent(
        title = title,
        topBarTitle = "Home",
        uiState = uiState,
        onNavigate = onNavigate,
        onRetry = model::load,
        emptyMessage =
            "Your addons didn't return any $title titles right now.",
        layout = RowsBrowseLayout.GRID,
        onLoadMore = model::loadMore,
        headerContent = null,
        hasMore = moreComing,
        topTen = if (model.hasTopTen) topTen else null,
    )
}
@Composable
private fun TypeBrowseScreen(
    title: String,
    onNavigate: (String) -> Unit,
    viewModel: TypeBrowseViewModel,
    emptyMessage: String = "Nothing to show here right now.",
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val selectedGenre by viewModel.selectedGenre.collectAsStateWithLifecycle()
    val genres by viewModel.genreOptions.collectAsStateWithLifecycle()
    // With no genre options, no dropdown header is shown.
    val header: (@Composable (BrowseHeaderFocus) -> Unit)? =
        if (genres.isEmpty()) {
            null
        } else {
            @Composable { headerFocus ->
                val selected = selectedGenre ?: "All genres"
                com.dallevan.app.ui.components.DropdownPicker(
                    label = selected,
                    options = listOf("All genres") + genres,
                    selected = selectedGenre?.let { genres.indexOf(it) + 1 } ?: 0,
                    onSelect = { index ->
                        viewModel.selectGenre(if (index == 0) null else genres[index - 1])
                    },
                    focusRequester = headerFocus.requester,
                    focusUp = headerFocus.up,
                    focusDown = headerFocus.down,
                )
            }
        }
    RowsBrowseContent(
        title = title,
        topBarTitle = title,
        uiState = uiState,
        onNavigate = onNavigate,
        onRetry = viewModel::load,
        emptyMessage = selectedGenre?.let { emptyBrowseMessage(title, it) } ?: emptyMessage,
        layout = RowsBrowseLayout.GRID,
        onLoadMore = viewModel::loadMore,
        headerContent = header,
    )
}
