package com.dallevan.app.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.ui.detail.PendingDetailCache

// Opens the detail screen for a grid item; items without a provider are ignored.
private fun navigateToContent(onNavigate: (String) -> Unit, content: Content) {
    val providerId = content.providerId ?: return
    // The item is stashed before onNavigate, so the cache already holds it when the detail route
    // opens.
    PendingDetailCache.stash(content)
    onNavigate(MangoRoutes.detail(providerId, content.type, content.id))
}

@Composable
fun MoviesScreen(onNavigate: (String) -> Unit, model: MoviesViewModel = viewModel()) {
    TypeBrowseScreen("Movies", onNavigate, model)
}

@Composable
fun TvShowsScreen(onNavigate: (String) -> Unit, model: TvShowsViewModel = viewModel()) {
    TypeBrowseScreen("TV Shows", onNavigate, model)
}

@Composable
fun AnimeScreen(onNavigate: (String) -> Unit, model: AnimeViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED.
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()

    // Leave the anime screen once providers are known and none of them offers anime.
    LaunchedEffect(providers) {
        // An empty list does not count as having no anime, so the screen stays until providers
        // arrive. The effect reruns whenever the list changes.
        if (providers.isNotEmpty() && !ProviderRegistry.hasAnime(providers)) {
            onNavigate("home")
        }
    }

    TypeBrowseScreen(
        title = "Anime",
        onNavigate = onNavigate,
        viewModel = model,
        subtitle = "Your anime addons didn't return any titles right now.",
    )
}
