package com.dallevan.app.data.provider

/**
 * A streaming service the app can show a row for. [words] are the tokens that name it in an
 * add-on's catalog names or ids; an [off] service is hidden until the user switches it on.
 */
data class StreamingService(
    val id: String,
    val name: String,
    val words: List<String>,
    val off: Boolean = false,
)
