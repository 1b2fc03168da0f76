/*
 * Declares the Context extension that stores DeviceIdentity's data; the preferencesDataStore
 * delegate gives one shared DataStore for the named file.
 */
@file:JvmName("DeviceIdentityKt")

package com.dallevan.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.deviceIdentityDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_device_identity",
)
