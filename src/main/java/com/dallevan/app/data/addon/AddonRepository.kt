package com.dallevan.app.data.addon

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Private DataStore holding the installed addons. The delegate keeps it a single instance
 * per process for the "mango_addons" file.
 */
private val Context.addonDataStore by preferencesDataStore(name = "mango_addons")
