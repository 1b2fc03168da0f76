/*
 * Turns a list index into an item key by fetching the entry at that index and passing both the
 * index and the entry to the supplied key function.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.data.feedback.FeedbackEntry

internal class RecommendationsItemKey(
    private val key: (Int, Map.Entry<String, FeedbackEntry>) -> Any,
    private val items: List<Map.Entry<String, FeedbackEntry>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
