/*
 * Wraps a route navigator as a Content callback that delegates to navigateToContent.
 */
package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Content

// Handles content navigation

class NavigateToContentCallback(
    private val onNavigate: (String) -> Unit
) : (Content) -> Unit {
    override fun invoke(content: Content) {
        // Content with a null providerId navigates nowhere.
        navigateToContent(onNavigate, content)
    }
}
