package com.dallevan.app.ui.search

import androidx.compose.runtime.MutableState
import com.dallevan.app.data.model.Content

private class SearchResultNavigation5(
    private val viewModel: SearchViewModel,
    private val onNavigate: (String) -> Unit,
    private val query: MutableState<String>,
) : (Content) -> Unit {
    /**
     * Same delegation as SearchResultNavigation12, so both callbacks share one navigation path.
     */
    override fun invoke(content: Content) = searchScreenNavigateToContent(viewModel, onNavigate, query, content)
}
