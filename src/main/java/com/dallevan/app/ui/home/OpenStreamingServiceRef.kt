/*
 * Wraps the navigate callback as a Content handler that calls openStreamingService.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content

internal class OpenStreamingServiceRef(
    private val onNavigate: (String) -> Unit,
) : (Content) -> Unit {
    override fun invoke(content: Content) = onNavigate.openStreamingService(content)
}
