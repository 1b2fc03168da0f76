/*
 * Walks the list in order, building a FeedbackTarget from each id and stored entry and writing
 * null feedback for it to the container's feedback repository.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.AppContainer
import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.feedback.FeedbackTarget

// Clears the stored feedback for every given title, one after another.
internal suspend fun clearFeedbackEntries(
    all: List<Map.Entry<String, FeedbackEntry>>,
    container: AppContainer,
) {
    // An empty list makes no repository calls, and an id that appears twice is simply cleared
    // twice.
    for ((id, entry) in all) {
        // The target copies title, provider and type from the stored entry, and null feedback is
        // what clears it.
        container.feedbackRepository.set(
            target = FeedbackTarget(
                itemId = id,
                title = entry.title,
                providerId = entry.providerId,
                type = entry.type,
            ),
            feedback = null,
        )
    }
}
