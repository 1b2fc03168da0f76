package com.dallevan.app.data.profile

/**
 * A profile-management call failed, carrying a [code] so the UI can branch.
 */
class ProfileException(message: String, val code: Code) : Exception(message) {
    /**
     * Branch on these, not the message text; OTHER covers any failure not named here.
     */
    enum class Code {
        /** The PIN was wrong. */
        WRONG_PIN,
        /** The profile is locked. */
        LOCKED,
        /** The action needs a Plus subscription. */
        PLUS_REQUIRED,
        /** The profile quota is full. */
        LIMIT,
        /** Anything else. */
        OTHER,
    }
}
