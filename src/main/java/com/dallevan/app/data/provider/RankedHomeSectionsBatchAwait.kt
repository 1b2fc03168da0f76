package com.dallevan.app.data.provider

import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Fetches every row of the batch in parallel and waits for all of them. */
internal suspend fun StremioAddonProvider.rankedBatchAwait(
    scope: CoroutineScope,
    batch: List<suspend () -> HomeSection?>,
): List<HomeSection?> = batch.map { fetchRow -> scope.async { rankedAsyncFetch(fetchRow) } }.awaitAll()
