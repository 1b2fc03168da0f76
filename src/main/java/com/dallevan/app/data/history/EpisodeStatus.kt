/*
 * Pairs an episode's watched flag with its progress fraction.
 */
package com.dallevan.app.data.history

data class EpisodeStatus(val watched: Boolean, val fraction: Float)
