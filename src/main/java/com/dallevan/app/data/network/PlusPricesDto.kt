/*
 * Holds optional monthly, yearly and lifetime prices; absent fields decode to null.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PlusPricesDto(
    val monthly: PlusPriceDto? = null,
    val yearly: PlusPriceDto? = null,
    val lifetime: PlusPriceDto? = null
)
