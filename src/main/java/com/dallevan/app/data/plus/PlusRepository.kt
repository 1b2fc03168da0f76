package com.dallevan.app.data.plus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.network.PlusPriceDto
import com.dallevan.app.data.network.PlusPricesDto
import kotlin.math.roundToLong

/**
 * The on-device Preferences file (`mango_plus`) holding Plus state.
 */
private val Context.plusDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_plus",
)

/**
 * Parses one price slot: returns null unless [dto] carries a usable price — a
 * positive finite [PlusPriceDto.amount] (rounded to a whole number) and a
 * 3-letter [PlusPriceDto.currency] (trimmed and lowercased). A null, non-finite
 * or non-positive amount, or a currency that is not exactly 3 characters,
 * yields null.
 */
private fun parsePlanPrices_one(dto: PlusPriceDto?): PlanPrice? {
    if (dto == null) return null
    val raw = dto.amount ?: return null
    // The explicit NaN check is needed because NaN <= 0 is false, and NaN would make roundToLong
    // throw.
    if (raw.isNaN() || raw.isInfinite() || raw <= 0) return null
    // Trimming happens before the length check, so " USD " passes and is stored as "usd".
    val currency = dto.currency?.trim().orEmpty()
    if (currency.length != 3) return null
    // roundToLong rounds halves up, so 499.5 becomes 500 and 499.4 becomes 499.
    return PlanPrice(amountMinorUnits = raw.roundToLong(), currency = currency.lowercase())
}

/**
 * Turns a prices object into typed [PlanPrices]. Returns null unless
 * monthly, yearly and lifetime EACH parse cleanly (see [parsePlanPrices_one]),
 * so the result is all-or-nothing across the three plans; a missing slot is
 * treated the same as an invalid one.
 */
fun parsePlanPrices(dto: PlusPricesDto?): PlanPrices? {
    if (dto == null) return null
    val monthly = parsePlanPrices_one(dto.monthly) ?: return null
    val yearly = parsePlanPrices_one(dto.yearly) ?: return null
    val lifetime = parsePlanPrices_one(dto.lifetime) ?: return null
    return PlanPrices(monthly = monthly, yearly = yearly, lifetime = lifetime)
}
