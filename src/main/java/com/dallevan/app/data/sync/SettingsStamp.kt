package com.dallevan.app.data.sync

/**
 * Stamps used to order settings writes against the account's stamp.
 */
internal object SettingsStamp {

    /**
     * Next stamp for a push: the current time, or one ahead of the
     * account's stamp if the clock is behind it.
     */
    fun next(nowMs: Long, accountMs: Long): Long = maxOf(nowMs, accountMs + 1)

    /**
     * Did the account hold a strictly newer stamp than the one sent?
     *
     * accountMs null means no stamp is known, which is never a refusal.
     * A stamp equal to the one sent is not a refusal either.
     */
    fun refused(sentMs: Long, accountMs: Long?): Boolean =
        accountMs != null && accountMs > sentMs
}
