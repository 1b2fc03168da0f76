package com.dallevan.app.data.model

/** How a row's cards are drawn. */
enum class RowStyle {
    /** Vertical posters. */
    STANDARD,

    /** Wide backdrop cards with a progress bar. */
    CONTINUE_WATCHING,

    /** Streaming-service tiles. */
    STREAMING_SERVICES,
}
