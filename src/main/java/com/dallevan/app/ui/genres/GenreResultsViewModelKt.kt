package com.dallevan.app.ui.genres

/**
 * Round-robin merge: takes the item at each index from every list in turn,
 * skipping lists that are already exhausted.
 */
internal fun <T> interleave(lists: List<List<T>>): List<T> {
  // A single list comes back as the same instance, not a copy.
  if (lists.size == 1) return lists[0]
  val out = mutableListOf<T>()
  // Example: [a,b,c] and [x] give [a,x,b,c]; no lists gives an empty result.
  val longest = lists.maxOfOrNull { it.size } ?: 0
  for (index in 0 until longest) {
    for (list in lists) if (index < list.size) out += list[index]
  }
  return out
}
