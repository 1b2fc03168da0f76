package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Content

// Callback class for navigating to a content item

class NavigateToContentHandler(
    private val onNavigate: (String) -> Unit
) : (Content) -> Unit {
    /**
     * An instance can be passed wherever a (Content) -> Unit lambda is expected.
     */
    override fun invoke(content: Content) {
        navigateToContent(onNavigate, content)
    }
}
