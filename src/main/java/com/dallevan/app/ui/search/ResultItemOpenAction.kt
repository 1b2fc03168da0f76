package com.dallevan.app.ui.search

import com.dallevan.app.data.model.Content

/** Stable poster open action — [onOpen] invoked with the mapped [Content]. */
internal class ResultItemOpenAction(
    private val onOpen: (Content) -> Unit,
    private val content: Content,
) : () -> Unit {
    /**
     * Always opens the Content given at construction.
     */
    override fun invoke() {
        onOpen(content)
    }
}
