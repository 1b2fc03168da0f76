/*
 * Wraps navigation to one content item as a no-argument callback that passes the stored handler to
 * navigateToContent.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content

/**
 * Navigates to the given [Content].
 */
internal class NavigateToContentAction(
    private val content: Content,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = navigateToContent(onNavigate, content)
}
