/*
 * Pairs the loaded WatchStats with a Boolean truncated flag.
 */
package com.dallevan.app.data.stats

data class LoadedStats(val stats: WatchStats, val truncated: Boolean)
