package com.dallevan.app.data.player

import com.dallevan.app.data.model.Stream

/**
 * App-local handoff for a fully-resolved [Stream].
 * The held stream is only returned when its id matches the requested [streamId].
 */
object StreamHandoff {
    /**
     * Volatile so a put on one thread is seen by later gets.
     */
    @Volatile
    private var held: Stream? = null

    fun put(stream: Stream) {
        held = stream
    }

    fun get(streamId: String): Stream? = held?.takeIf { it.id == streamId }
}
