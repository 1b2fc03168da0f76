package com.dallevan.app.data.plus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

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

/**
 * Per-user nudge history + afterWatchPending, persisted locally via DataStore.
 * Signed-out persists nothing.
 *
 * Updates run under a [Mutex]: the in-memory map and the flow `record` are updated first,
 * then the whole map is written to disk. `record` mirrors the active user's record.
 * `markShown` is fire-and-forget, so it launches its own update.
 */
class PlusNudgeRepository(
    context: Context,
    private val authRepository: AuthRepository,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unknown fields in stored JSON are skipped instead of failing the decode, which would
     * otherwise reset history to empty.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer: KSerializer<Map<String, NudgeRecord>> =
        MapSerializer(String.serializer(), NudgeRecord.serializer())
    private val mutex = Mutex()
    private var records: Map<String, NudgeRecord> = emptyMap()
    private var currentUser: String? = null

    private val _record = MutableStateFlow<NudgeRecord?>(null)
    val record: StateFlow<NudgeRecord?> = _record.asStateFlow()

    private val _afterWatchPending = MutableStateFlow(false)
    /** Set by [requestAfterWatch], reset by [clearAfterWatch]. */
    val afterWatchPending: StateFlow<Boolean> = _afterWatchPending.asStateFlow()

    init {
        scope.launch {
            // Load stored records before collecting sessions, so the first user emitted sees
            // persisted history. Until the first session arrives, currentUser is null and
            // markShown calls are dropped.
            mutex.withLock { records = readPersisted() }
            authRepository.getSession()
                .map { it?.user?.id }
                .distinctUntilChanged()
                .collect { userId ->
                    mutex.withLock {
                        currentUser = userId
                        _record.value = userId?.let { records[it] ?: NudgeRecord() }
                    }
                }
        }
    }

    fun requestAfterWatch() { _afterWatchPending.value = true }

    fun clearAfterWatch() { _afterWatchPending.value = false }

    /** Bump the shown-count + last-shown timestamp for a trigger. */
    fun markShown(trigger: String, now: Long = System.currentTimeMillis()) {
        // now is taken at call time, not when the launched update runs.
        scope.launch {
            update {
                it.copy(
                    lastShownAt = now,
                    shown = it.shown + (trigger to (it.shown[trigger] ?: 0) + 1),
                )
            }
        }
    }

    suspend fun resetSession() {
        mutex.withLock {
            records = emptyMap()
            // All users are wiped, but a signed-in user keeps an empty record rather than null.
            _record.value = if (currentUser != null) NudgeRecord() else null
            _afterWatchPending.value = false
            withContext(Dispatchers.IO) {
                appContext.plusNudgeDataStore.edit { it.remove(KEY) }
            }
        }
    }

    private suspend fun update(change: (NudgeRecord) -> NudgeRecord) {
        mutex.withLock {
            // While signed out, the change is discarded and nothing is written.
            val user = currentUser ?: return@withLock   // signed-out: nothing persisted
            val next = change(records[user] ?: NudgeRecord())
            records = records + (user to next)
            _record.value = next
            // The whole map is encoded, so every update rewrites all users' records.
            val payload = json.encodeToString(serializer, records)
            // The write stays inside the lock, so disk writes land in the same order as the
            // in-memory updates.
            withContext(Dispatchers.IO) {
                appContext.plusNudgeDataStore.edit { it[KEY] = payload }
            }
        }
    }

    private suspend fun readPersisted(): Map<String, NudgeRecord> {
        val raw = appContext.plusNudgeDataStore.data.first()[KEY] ?: return emptyMap()
        // Unreadable or corrupt JSON yields an empty map, and the next update overwrites it on
        // disk.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrElse { emptyMap() }
    }

    private companion object {
        val KEY = stringPreferencesKey("plus_nudge_json")
    }
}
