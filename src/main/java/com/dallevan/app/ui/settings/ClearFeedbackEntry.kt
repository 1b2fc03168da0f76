/*
 * Builds a FeedbackTarget from one id and its stored entry, then writes null feedback for it to
 * the container's feedback repository.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.AppContainer
import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.feedback.FeedbackTarget

// Clears the stored feedback for a single title.
internal suspend fun clearFeedbackEntry(
    container: AppContainer,
    id: String,
    entry: FeedbackEntry,
) {
    // This uses the same target fields as clearFeedbackEntries, so a single clear and a bulk clear
    // address an entry the same way.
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
