/*
 * Decoded price whose amount and currency both become null when absent from the input.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlusPriceDto(
    val amount: Double? = null,
    val currency: String? = null
)
