/*
 * Decoded checkout reply: url is required; absent amount and currency become null, trialDays zero.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlusCheckoutResponse(
    val url: String,
    val amountTotal: Long? = null,
    val currency: String? = null,
    val trialDays: Int = 0
)
