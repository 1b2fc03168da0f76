package com.dallevan.app.data.recommend

import kotlin.comparisons.compareValues

/**
 * Values 5 and 9 sort 9 first; ties return 0 and keys are ignored.
 */
internal object ValueDescendingComparator : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int {
      // Descending = larger value first. compareValues compares a vs b; swap for desc.
      return compareValues(b.value, a.value)
    }
}
