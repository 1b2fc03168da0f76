package com.dallevan.app.data.model

/**
 * Result of asking one addon for streams.
 */
sealed interface StreamLookup {
    /** The lookup succeeded. Count is how many [Stream]s it produced. */
    data class Ok(val count: Int) : StreamLookup

    /** The addon does not support stream lookups. */
    data object Unsupported : StreamLookup

    /** The lookup failed, for the given reason. */
    data class Failed(val reason: String) : StreamLookup

    /** The addon answered, with nothing to play. */
    data object None : StreamLookup
}
