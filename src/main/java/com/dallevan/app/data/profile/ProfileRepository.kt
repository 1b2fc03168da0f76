package com.dallevan.app.data.profile

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; two instances on one file fail.
 */
internal val Context.profileDataStore by preferencesDataStore(name = "mango_profiles")
