package com.dallevan.app.ui.settings

import com.dallevan.app.data.feedback.FeedbackEntry

internal class RecommendationsItemContentType(
    private val items: List<Map.Entry<String, FeedbackEntry>>,
) : (Int) -> Any? {
    /**
     * Reading items[index] makes an out-of-range index throw. Returning null gives every item the
     * same content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read for its index check only; no content type is set.
        items[index]
        return null
    }
}
