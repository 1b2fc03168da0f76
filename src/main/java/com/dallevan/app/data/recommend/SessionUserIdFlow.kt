/*
 * Maps a nullable Session flow to user ids; each collect re-collects upstream through
 * SessionUserIdCollector, so a missing session arrives as null.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.auth.Session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionUserIdFlow(private val upstream: Flow<Session?>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(SessionUserIdCollector(collector))
  }
}
