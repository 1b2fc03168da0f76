package com.dallevan.app.data.model

/**
 * What one addon produced for a title.
 *
 * @property lookup the outcome of the lookup — see [StreamLookup].
 */
data class StreamReport(
    val providerName: String,
    val streams: List<Stream>,
    val lookup: StreamLookup,
)
