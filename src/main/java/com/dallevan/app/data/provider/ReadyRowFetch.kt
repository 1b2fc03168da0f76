package com.dallevan.app.data.provider

import com.dallevan.app.data.model.HomeSection

/** Named type for the lambda `BatchAwaitAll` maps over a batch. */
internal class ReadyRowFetch(

    private val fetchRow: suspend () -> HomeSection?,

) {

    /**
     * Each call runs the wrapped fetch again; nothing is cached or retried.
     */
    suspend operator fun invoke(): HomeSection? = fetchRow()

}
