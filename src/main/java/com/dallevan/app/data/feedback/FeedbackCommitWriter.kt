/*
 * Serializes a complete feedback map to JSON and stores it in mutable preferences, using the
 * repository's encoder and map serializer.
 */
package com.dallevan.app.data.feedback

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the encoded [next] map under [FeedbackRepository.KEY]. */
internal class FeedbackCommitWriter(
    private val repository: FeedbackRepository,
    private val next: Map<String, FeedbackEntry>,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Overwrites the whole stored value, so any entry absent from next is dropped rather than
        // merged.
        preferences[FeedbackRepository.KEY] = repository.json.encodeToString(repository.mapSerializer, next)
    }
}
