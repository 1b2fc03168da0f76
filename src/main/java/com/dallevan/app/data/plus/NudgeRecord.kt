/*
 * Holds a serializable Long, defaulting to zero, and a string-to-Int map, defaulting empty.
 */
package com.dallevan.app.data.plus

import kotlinx.serialization.Serializable

@Serializable
data class NudgeRecord(
    val lastShownAt: Long = 0L,
    val shown: Map<String, Int> = emptyMap()
)
