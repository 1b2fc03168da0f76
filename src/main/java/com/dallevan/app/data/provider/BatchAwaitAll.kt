/*
 * Runs one batch of row fetches concurrently and returns their results in batch order, nulls
 * included.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.HomeSection
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Named type for the lambda `BuildSectionsFlow` invokes per batch. */
internal class BatchAwaitAll(

    private val batch: List<suspend () -> HomeSection?>,

) {

    suspend operator fun invoke(): List<HomeSection?> = coroutineScope {

        // Inside coroutineScope, if any fetch throws, awaitAll fails the whole batch and cancels
        // its sibling fetches.
        batch.map { fetchRow -> async { ReadyRowFetch(fetchRow)() } }.awaitAll()

    }

}
