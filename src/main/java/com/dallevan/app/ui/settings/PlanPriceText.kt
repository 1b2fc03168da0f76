/*
 * Holds a required price string plus four optional strings defaulting to null.
 */
package com.dallevan.app.ui.settings

data class PlanPriceText(
    val price: String,
    val was: String? = null,
    val saving: String? = null,
    val perDay: String? = null,
    val versus: String? = null,
)
