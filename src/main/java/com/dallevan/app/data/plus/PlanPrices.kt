/*
 * Groups three required PlanPrice values, monthly, yearly and lifetime, into one serializable
 * class.
 */
package com.dallevan.app.data.plus

import kotlinx.serialization.Serializable

@Serializable
data class PlanPrices(
    val monthly: PlanPrice,
    val yearly: PlanPrice,
    val lifetime: PlanPrice,
)
