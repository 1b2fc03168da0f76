/*
 * Maps a ProfilesState flow to activeId strings; every collect re-collects upstream through
 * ActiveProfileIdCollector, emitting one id per state, repeats included.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.profile.ProfilesState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileIdFlow(private val upstream: Flow<ProfilesState>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(ActiveProfileIdCollector(collector))
  }
}
