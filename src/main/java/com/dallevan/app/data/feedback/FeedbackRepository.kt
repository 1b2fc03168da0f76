package com.dallevan.app.data.feedback

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.network.FeedbackDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.data.sync.whenSignedIn
import com.dallevan.app.util.Iso8601
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Likes and dislikes, keyed by title id. Each change is stored here first, then sent to the
 * backend; a send that fails waits in a queue for [retryPending].
 */
class FeedbackRepository(
    context: Context,
    private val authRepository: AuthRepository,
) {
    private val store = context.applicationContext.feedbackDataStore
    private val client = PlaybackProgressApiClient("https://api.streaming.example")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val json = Json { ignoreUnknownKeys = true }
    internal val mapSerializer = MapSerializer(String.serializer(), FeedbackEntry.serializer())
    private val pendingSerializer = ListSerializer(PendingFeedback.serializer())

    val entries: StateFlow<Map<String, FeedbackEntry>> = store.data
        .map { read(it) }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    init {
        // At each sign-in the queued ratings are sent, then the account's are taken.
        authRepository.whenSignedIn(scope) {
            retryPending()
            pull()
        }
    }

    /** Rates [target], or with a null [feedback] clears its rating. */
    suspend fun set(target: FeedbackTarget, feedback: Feedback?) {
        val dto = FeedbackDto(
            itemId = target.itemId,
            value = feedback?.wire.orEmpty(),
            title = target.title,
            providerId = target.providerId.orEmpty(),
            contentType = (target.type ?: ContentType.MOVIE).name,
            posterUrl = target.posterUrl,
            at = Iso8601.format(System.currentTimeMillis()),
        )
        store.edit { prefs ->
            val current = read(prefs)
            val next = if (feedback == null) current - dto.itemId else current + (dto.itemId to dto.toEntry(synced = false))
            FeedbackCommitWriter(this, next)(prefs)
        }
        FeedbackSetAction(this, dto, feedback == null)()
    }

    /** Sends [dto]; a sent rating is marked synced, a failed send is queued (replacing one for the same title). */
    internal suspend fun push(dto: FeedbackDto, clearing: Boolean) {
        if (send(dto, clearing)) {
            if (!clearing) markSynced(dto)
        } else {
            store.edit { prefs ->
                prefs[PENDING] = json.encodeToString(pendingSerializer, pending(prefs).filter { it.dto.itemId != dto.itemId } + PendingFeedback(clearing, dto))
            }
        }
    }

    /** Sends the queued changes; those that fail again stay queued. */
    suspend fun retryPending() {
        val sent = pending(store.data.first()).filter { send(it.dto, it.clear) }
        if (sent.isEmpty()) return
        store.edit { prefs -> prefs[PENDING] = json.encodeToString(pendingSerializer, pending(prefs) - sent.toSet()) }
        for (p in sent) if (!p.clear) markSynced(p.dto)
    }

    /**
     * Takes the account's ratings from the backend. Ratings not yet sent from here are kept and
     * sent; those not queued already are pushed now.
     */
    suspend fun pull() {
        val before = read(store.data.first())
        val remote = client.getFeedback(accessToken())
        var unsent: List<FeedbackDto> = emptyList()
        store.edit { prefs ->
            // A rating synced while the account's were fetched may be missing from them; it stays too.
            val local = read(prefs).filter { (id, e) -> !e.synced || before[id] != e }
            val queued = pending(prefs).map { it.dto.itemId }.toSet()
            unsent = local.filter { (id, e) -> !e.synced && id !in queued }.map { (id, e) -> FeedbackDto(id, e.value, e.title, e.providerId, e.contentType, e.posterUrl, e.at) }
            FeedbackCommitWriter(this, remote.associate { it.itemId to it.toEntry(synced = true) } + local)(prefs)
        }
        for (dto in unsent) FeedbackPullAction(this, dto)()
    }

    /** Forgets every rating and the queue. */
    suspend fun clear() {
        store.edit { it.remove(KEY); it.remove(PENDING) }
    }

    /** Drops the queued changes without sending them. */
    suspend fun clearPending() {
        store.edit { it.remove(PENDING) }
    }

    /** Marks the stored rating synced, unless a newer one has replaced the one sent. */
    private suspend fun markSynced(dto: FeedbackDto) {
        store.edit { prefs ->
            val current = read(prefs)
            if (current[dto.itemId]?.at == dto.at) FeedbackCommitWriter(this, current + (dto.itemId to dto.toEntry(synced = true)))(prefs)
        }
    }

    private suspend fun send(dto: FeedbackDto, clearing: Boolean): Boolean = try {
        client.putFeedback(accessToken(), dto, clearing)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private suspend fun accessToken(): String {
        if (!authRepository.ensureFreshSession()) throw IOException("Not signed in")
        return authRepository.getCurrentSession()?.accessToken ?: throw IOException("Not signed in")
    }

    private fun read(prefs: Preferences): Map<String, FeedbackEntry> =
        prefs[KEY]?.let { runCatching { json.decodeFromString(mapSerializer, it) }.getOrNull() }.orEmpty()

    private fun pending(prefs: Preferences): List<PendingFeedback> =
        prefs[PENDING]?.let { runCatching { json.decodeFromString(pendingSerializer, it) }.getOrNull() }.orEmpty()

    private fun FeedbackDto.toEntry(synced: Boolean) = FeedbackEntry(value, title, at, providerId, contentType, posterUrl, synced)

    internal companion object {
        val KEY = stringPreferencesKey("feedback")
        private val PENDING = stringPreferencesKey("pending")
    }
}
