/*
 * Serializable pair of a Long amount and a currency string, neither with defaults.
 */
package com.dallevan.app.data.plus

import kotlinx.serialization.Serializable

@Serializable
data class PlanPrice(
    val amount: Long,
    val currency: String
)
