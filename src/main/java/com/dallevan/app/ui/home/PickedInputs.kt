package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.recommend.Interaction
import com.dallevan.app.data.recommend.MovieRef

/** Everything the Picked-for-you result depends on, identified by [key]. */
internal class PickedInputs(
    val key: String,
    val movies: List<Content>,
    val interactions: List<Interaction>,
    val excludeIds: Set<String>,
    val refs: Map<String, MovieRef>,
) {
    // Equality on the key alone, so inputs with the same key count as unchanged.
    override fun equals(other: Any?) = other is PickedInputs && other.key == key

    /**
     * Hashes on key alone to match equals, so changes to movies, interactions, excludeIds or refs
     * under the same key do not count as different.
     */
    override fun hashCode() = key.hashCode()
}
