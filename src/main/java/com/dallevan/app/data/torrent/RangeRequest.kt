package com.dallevan.app.data.torrent

/** What a Range header asks of a file of known length; [parseRangeHeader] builds it. */
sealed interface RangeRequest {
    /** The whole file, answered 200. */
    data object Full : RangeRequest
    /** A range past the end of the file, answered 416. */
    data object Unsatisfiable : RangeRequest
    /** Bytes [start]..[end], both inclusive and inside the file, answered 206. */
    data class Partial(val start: Long, val end: Long) : RangeRequest
}
