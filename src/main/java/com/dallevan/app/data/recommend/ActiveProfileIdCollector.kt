/*
 * Forwards each received ProfilesState downstream as only its activeId, suspending until the
 * wrapped collector has accepted it.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.profile.ProfilesState

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveProfileIdCollector(private val collector: FlowCollector<String>) : FlowCollector<ProfilesState> {
  override suspend fun emit(value: ProfilesState) {
    collector.emit(value.activeId)
  }
}
