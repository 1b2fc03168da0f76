package com.dallevan.app.data.recommend

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/** Atomically swap to a new key; drop the previous key's memo. On null, clear the mask. */
internal class KeyChangeCollector(private val repository: PickedStateRepository) : FlowCollector<String?> {
  override suspend fun emit(value: String?) {
    // Holding the lock keeps readers from seeing the new key with the old memo or mask.
    repository.mutex.withLock {
      repository.currentKey = value
      repository.previousMemo = null
      repository._dismissed.value =
        if (value == null) {
          emptySet()
        } else {
          repository.activeRemovals(value).keys
        }
    }
  }
}
