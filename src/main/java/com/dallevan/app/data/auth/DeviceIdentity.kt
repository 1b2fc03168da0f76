/*
 * Gives each install a stable device id: getOrCreate reads it from a preferences DataStore and,
 * when none is stored yet, saves a fresh random UUID string and returns it, so later calls return
 * the same value.
 */
package com.dallevan.app.data.auth

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.UUID

/**
 * Stable per-install device id, generated on first use and persisted in
 * DataStore.
 */
class DeviceIdentity(context: Context) {

    private val appContext = context.applicationContext

    suspend fun getOrCreate(): String = withContext(Dispatchers.IO) {
        // first() takes a single snapshot of the stored preferences instead of collecting later
        // updates.
        val cached = appContext.deviceIdentityDataStore.data.first()[DEVICE_ID_KEY]
        if (cached != null) return@withContext cached
        val fresh = UUID.randomUUID().toString()
        appContext.deviceIdentityDataStore.edit { it[DEVICE_ID_KEY] = fresh }
        fresh
    }

    companion object {
        internal val DEVICE_ID_KEY: Preferences.Key<String> = stringPreferencesKey("device_identifier")
    }
}
