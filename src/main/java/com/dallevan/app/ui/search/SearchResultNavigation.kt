package com.dallevan.app.ui.search

import androidx.compose.runtime.MutableState
import com.dallevan.app.data.model.Content

/**
 * Forwards a selected search result to the screen's content navigation.
 */
internal class SearchResultNavigation(
    private val viewModel: SearchViewModel,
    private val onNavigate: (String) -> Unit,
    private val query: MutableState<String>,
) : (Content) -> Unit {
    /**
     * Delegates to searchScreenNavigateToContent so every result click takes the same navigation
     * path.
     */
    override fun invoke(content: Content) = searchScreenNavigateToContent(viewModel, onNavigate, query, content)
}
