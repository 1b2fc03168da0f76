package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.home.TopNavBar

// Transient state wrapper that places the top navigation bar
// over the browse content and moves focus to it when shown.
@Composable
private fun RowsBrowseTransientState(
    selectedLabel: String,
    onNavigate: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val navFocusRequester = remember { FocusRequester() }
    // Runs once per entry into composition. runCatching swallows the failure thrown when the
    // requester is not yet attached to the bar, leaving focus where it was.
    LaunchedEffect(Unit) { runCatching { navFocusRequester.requestFocus() } }
    Box(Modifier.fillMaxSize()) {
        // Content is emitted before the bar so the bar draws on top.
        content()
        // Labels with no route are ignored, so onNavigate never fires for them.
        TopNavBar(
            false,
            selected = selectedLabel,
            modifier = Modifier.align(Alignment.TopCenter),
            firstFocusRequester = navFocusRequester,
            onNavigate = { label ->
                routeForNavLabel(label)?.let(onNavigate)
            },
        )
    }
}

/**
 * In year mode a blank secondaryText gives null rather than an empty subtitle.
 */
private fun browseRowCardSubtitle(item: MediaItem, subtitleIsYear: Boolean): String? =
    if (subtitleIsYear) item.secondaryText?.takeIf { it.isNotBlank() }
    else homeRowDisplaySubtitle(item.secondaryText)
