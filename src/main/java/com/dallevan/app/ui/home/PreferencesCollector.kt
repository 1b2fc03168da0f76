/*
 * Applies each emitted row-preferences value directly instead of rereading the stored value as the
 * other collectors do.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.provider.HomeRowPreferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<HomeRowPreferences> {
    override suspend fun emit(preferences: HomeRowPreferences) = viewModel.applyPreferences(preferences)
}
