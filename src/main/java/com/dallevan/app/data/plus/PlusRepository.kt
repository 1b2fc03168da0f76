package com.dallevan.app.data.plus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.AccountApiClient
import com.dallevan.app.data.network.PlusCheckoutResponse
import com.dallevan.app.data.network.PlusPriceDto
import com.dallevan.app.data.network.PlusPricesDto
import com.dallevan.app.data.network.PlusStatusDto
import java.io.IOException
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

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
    return PlanPrice(amount = raw.roundToLong(), currency = currency.lowercase())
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

/**
 * The account's Plus status as the server reports it, mirrored per account in `mango_plus` so the
 * last answer shows at once on the next start; checkout links and the supporters-board choice.
 * Signed out, the status is the default (not active).
 */
class PlusRepository(
    context: Context,
    private val authRepository: AuthRepository,
) {
    private val appContext = context.applicationContext
    private val api = AccountApiClient("https://tv-proxy.example")
    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var userId: String? = null

    private val _status = MutableStateFlow(PlusStatus())
    val status: StateFlow<PlusStatus> = _status.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            authRepository.getSession().map { it?.user?.id }.distinctUntilChanged().collect { id ->
                userId = id
                _status.value = id?.let { readMirror(it) } ?: PlusStatus()
                if (id != null) refresh()
            }
        }
    }

    /** Asks the server again; a failed call keeps the status shown. */
    suspend fun refresh() {
        val id = userId ?: return
        runCatching { api.plusStatus(token()) }.onSuccess { publish(id, it) }
    }

    /** A hosted checkout page for [plan]; paying there is what the server's status later reflects. */
    suspend fun checkout(plan: String): Result<PlusCheckoutResponse> = runCatching { api.plusCheckout(token(), plan) }

    suspend fun setSupporterBoard(shown: Boolean, anonymous: Boolean): Result<Unit> = runCatching {
        val id = userId ?: throw IOException("Not signed in")
        publish(id, api.setSupporterBoard(token(), shown, anonymous))
    }

    /** Forgets every mirrored status (at sign-out). */
    suspend fun clearMirror() {
        appContext.plusDataStore.edit { it.clear() }
        _status.value = PlusStatus()
    }

    private suspend fun publish(id: String, dto: PlusStatusDto) {
        val next = PlusStatus(
            active = dto.active,
            plan = dto.plan,
            validUntil = dto.validUntil,
            paywall = dto.paywall,
            cancelAtPeriodEnd = dto.cancelAtPeriodEnd,
            trialDays = dto.trialDays,
            prices = parsePlanPrices(dto.prices),
            supporterBoard = dto.supporterBoard,
            supporterAnonymous = dto.supporterAnonymous,
        )
        // An answer for an account that has meanwhile signed out is dropped.
        if (id != userId) return
        appContext.plusDataStore.edit { it[keyOf(id)] = json.encodeToString(PlusStatus.serializer(), next) }
        _status.value = next
    }

    private suspend fun readMirror(id: String): PlusStatus? = runCatching {
        appContext.plusDataStore.data.first()[keyOf(id)]?.let { json.decodeFromString(PlusStatus.serializer(), it) }
    }.getOrNull()

    private suspend fun token(): String {
        if (!authRepository.ensureFreshSession()) throw IOException("Not signed in")
        return authRepository.getCurrentSession()!!.accessToken
    }

    private fun keyOf(id: String) = stringPreferencesKey("status_$id")
}
