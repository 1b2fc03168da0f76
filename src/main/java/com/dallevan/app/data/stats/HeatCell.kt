package com.dallevan.app.data.stats

/** One heatmap bin: watched time in ms (if any) + intensity level. */
data class HeatCell(val ms: Long?, val level: Int)
