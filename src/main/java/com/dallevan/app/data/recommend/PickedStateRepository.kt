package com.dallevan.app.data.recommend

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

private val Context.pickedStateDataStore by preferencesDataStore(name = "mango_picked_state")

/** 使用中的取下項（黑名單＋未到期降溫），回傳 id → 重評起點時間。 */
internal fun activeRemovalsOf(entry: PickedEntry, now: Long): Map<String, Long> {
  val out = mutableMapOf<String, Long>()
  // Dismissed ids restart at now; the removedAt pass below runs later, so an in-window removal of
  // the same id overwrites this with its own time.
  entry.dismissed.forEach { out[it] = now }
  // 降溫期為 5 天
  entry.removedAt.forEach { (id, t) -> if (now - t < 432_000_000L) out[id] = t }
  return out
}
