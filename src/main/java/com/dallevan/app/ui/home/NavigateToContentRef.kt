/*
 * Wraps the navigate callback as a Content handler that calls navigateToContent.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content

internal class NavigateToContentRef(
    private val onNavigate: (String) -> Unit,
) : (Content) -> Unit {
    override fun invoke(content: Content) = onNavigate.navigateToContent(content)
}
