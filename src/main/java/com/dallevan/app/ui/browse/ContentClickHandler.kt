/*
 * Turns a one-string navigation callback into a content click handler by passing both to
 * navigateToContent.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content

/**
 * 内容项点击跳转。
 */
internal class ContentClickHandler(
    private val onNavigate: (String) -> Unit,
) : (Content) -> Unit {

    override fun invoke(content: Content) {
        navigateToContent(onNavigate, content)
    }
}
