package com.dallevan.app.data.sync

/**
 * Returns true when the list is empty, so the watched-history backfill
 * should run.
 */
internal fun shouldRunWatchedBackfill(myListSize: Int): Boolean = myListSize == 0
