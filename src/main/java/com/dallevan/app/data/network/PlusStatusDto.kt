/*
 * Holds a Plus status payload decoded with kotlinx.serialization, with optional nested prices.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

/**
 * Only active must be present; absent keys take their defaults, and the two supporter flags stay
 * null rather than false.
 */
@Serializable
data class PlusStatusDto(
    val active: Boolean,
    val plan: String? = null,
    val validUntil: String? = null,
    val paywall: Boolean = false,
    val cancelAtPeriodEnd: Boolean = false,
    val trialDays: Int = 0,
    val prices: PlusPricesDto? = null,
    val supporterBoard: Boolean? = null,
    val supporterAnonymous: Boolean? = null
)
