/*
 * Stores a raw picked-state string under the repository's KEY, replacing any earlier value in one
 * DataStore edit.
 */
package com.dallevan.app.data.recommend

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

internal suspend fun DataStore<Preferences>.savePickedRaw(raw: String) = edit { it[PickedStateRepository.KEY] = raw }
