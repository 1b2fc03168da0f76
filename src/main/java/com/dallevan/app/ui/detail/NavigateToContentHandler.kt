package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes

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

/** Opens [content]'s detail, stashed for its first frame; content without a provider opens nothing. */
internal fun navigateToContent(onNavigate: (String) -> Unit, content: Content) {
    val providerId = content.providerId ?: return
    PendingDetailCache.stash(content)
    onNavigate(MangoRoutes.detail(providerId, content.type, content.id))
}
