/*
 * Deletes only the picked-state entry from its DataStore, leaving other preferences untouched.
 */
package com.dallevan.app.data.recommend

import androidx.datastore.preferences.core.edit

internal suspend fun PickedStateRepository.clearPickedState() {
  appContext.pickedStateDataStore.edit { it.remove(PickedStateRepository.KEY) }
}
