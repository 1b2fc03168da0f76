package com.dallevan.app.data.plus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences file holding the upgrade-nudge counters, so the cap and the gap
 * survive process death.
 */
private val Context.plusNudgeDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_plus_nudges",
)

/** Hard cap: shows per trigger type. */
const val NUDGE_CAP = 3

/** At least this gap between two shows of a nudge — 3 days. */
const val NUDGE_GAP_MS = 3L * 24 * 60 * 60 * 1000

/**
 * The rate-limit math, pure over a counters snapshot.
 * A null [record] is never eligible; otherwise [trigger] is eligible only when
 * at least [NUDGE_GAP_MS] have passed since the last show AND it has been shown
 * fewer than [NUDGE_CAP] times.
 */
internal fun nudgeDue(record: NudgeRecord?, trigger: String, now: Long): Boolean {
    val r = record ?: return false
    // One lastShownAt covers every trigger, so showing any nudge delays all the others. If now is
    // earlier than lastShownAt, the difference is negative and nothing is due.
    if (now - r.lastShownAt < NUDGE_GAP_MS) return false
    // A trigger never shown counts as 0, so it is eligible once the gap has passed. With 2 shows
    // it is still due; with 3 it is not.
    val shown = r.shown[trigger] ?: 0
    return shown < NUDGE_CAP
}
