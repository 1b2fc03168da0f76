/*
 * Forwards each Session as its user id, emitting null when the session or its user is null.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.auth.Session

import kotlinx.coroutines.flow.FlowCollector

internal class SessionUserIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Session?> {
  override suspend fun emit(value: Session?) {
    collector.emit(value?.user?.id)
  }
}
