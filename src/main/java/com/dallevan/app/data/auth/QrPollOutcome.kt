package com.dallevan.app.data.auth

/** Outcome of a single QR login poll. */
sealed interface QrPollOutcome {
    /** Scan not yet completed. */
    data object Pending : QrPollOutcome

    /** The QR token has expired. */
    data object Expired : QrPollOutcome

    /** Scan completed with the resulting [session]. */
    data class Completed(val session: Session) : QrPollOutcome
}
