/*
 * Adapts a String navigation callback into a Content callback by handing each invoked content item
 * to navigateToContent.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content

private class HomeContentNavigateHandler(
    private val onNavigate: (String) -> Unit,
) : (Content) -> Unit {
    override fun invoke(content: Content) {
        onNavigate.navigateToContent(content)
    }
}
