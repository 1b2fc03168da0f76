package com.dallevan.app.data.plus

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

/** The viewer's answers to the Plus promo ([PromoRecord]: never again, or snoozed until). */
private val Context.plusPromoDataStore by preferencesDataStore(name = "mango_plus_promo")

class PlusPromoRepository(context: Context) {
    private val appContext = context.applicationContext

    /** Forgets the answers (at sign-out), so the next account is asked afresh. */
    suspend fun resetAcknowledged() {
        appContext.plusPromoDataStore.edit { it.clear() }
    }
}
