/*
 * Adds a Context extension that gives one lazily created Preferences DataStore, persisted under
 * the given name.
 */
package com.dallevan.app.data.recommend

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.featureCacheDataStore by preferencesDataStore(
    name = "mango_recommend_features",
)
