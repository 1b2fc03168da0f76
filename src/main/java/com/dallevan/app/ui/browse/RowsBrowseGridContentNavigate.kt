/*
 * Click handler that passes the chosen content, together with onNavigate, to navigateToContent.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content

internal class RowsBrowseGridContentNavigate(
    private val onNavigate: (String) -> Unit
) : Function1<Content, Unit> {
    override operator fun invoke(content: Content) {
        navigateToContent(onNavigate, content)
    }
}
