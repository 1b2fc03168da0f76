package com.dallevan.app.data.profile

/**
 * What to do with the PIN on an update.
 */
sealed interface PinChange {
    /** Leave the stored PIN as it is. */
    data object Keep : PinChange

    /** Protect the profile with this PIN. */
    data class Set(val pin: String) : PinChange

    /** Remove PIN protection. */
    data object Remove : PinChange
}
