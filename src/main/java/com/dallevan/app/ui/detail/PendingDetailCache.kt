package com.dallevan.app.ui.detail

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType

/**
 * The titles screens are about to open, kept for the detail screen's first frame while its full
 * details load. Keyed by provider, type and id, as the detail route is; the oldest go past [MAX].
 */
object PendingDetailCache {
    private const val MAX = 32
    private val pending = LinkedHashMap<String, Content>()

    /** Keeps [content] for its detail route; content without a providerId has none and is skipped. */
    fun stash(content: Content) {
        val providerId = content.providerId ?: return
        synchronized(pending) {
            val key = key(providerId, content.type, content.id)
            pending.remove(key)
            pending[key] = content
            if (pending.size > MAX) pending.remove(pending.keys.first())
        }
    }

    /** The stashed title for the detail route's arguments, or null when none was stashed. */
    fun get(providerId: String, type: ContentType, id: String): Content? =
        synchronized(pending) { pending[key(providerId, type, id)] }

    private fun key(providerId: String, type: ContentType, id: String) = "$providerId|${type.name}|$id"
}
