package com.dallevan.app.data.plus

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to it; owned has no backing field and is never
 * serialized.
 */
@Serializable
data class PlusStatus(
    val active: Boolean = false,
    val plan: String? = null,
    val validUntil: String? = null,
    val paywall: Boolean = false,
    val cancelAtPeriodEnd: Boolean = false,
    val trialDays: Int = 0,
    val prices: PlanPrices? = null,
    val supporterBoard: Boolean? = null,
    val supporterAnonymous: Boolean? = null,
) {
    /** True only when the paywall is on and the status is active. */
    val owned: Boolean get() = paywall && active
}
