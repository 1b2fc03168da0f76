/*
 * Serializable record holding a never flag and a snoozedUntil value.
 */
package com.dallevan.app.data.plus

import kotlinx.serialization.Serializable

/**
 * Default values let input missing either field still decode.
 */
@Serializable
data class PromoRecord(
    val never: Boolean = false,
    val snoozedUntil: Long = 0L,
)
