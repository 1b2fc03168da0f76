package com.dallevan.app.data.feedback

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore that holds the stored feedback entries. */
internal val Context.feedbackDataStore: DataStore<Preferences> by preferencesDataStore(name = "mango_feedback")
