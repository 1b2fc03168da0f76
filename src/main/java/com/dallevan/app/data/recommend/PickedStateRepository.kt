package com.dallevan.app.data.recommend

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.PickedDismissalDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.profile.ProfileRepository
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal val Context.pickedStateDataStore by preferencesDataStore(name = "mango_picked_state")

/** 使用中的取下項（黑名單＋未到期降溫），回傳 id → 重評起點時間。 */
internal fun activeRemovalsOf(entry: PickedEntry, now: Long): Map<String, Long> {
  val out = mutableMapOf<String, Long>()
  // Dismissed ids restart at now; the removedAt pass below runs later, so an in-window removal of
  // the same id overwrites this with its own time.
  entry.dismissed.forEach { out[it] = now }
  // 降溫期為 5 天
  entry.removedAt.forEach { (id, t) -> if (now - t < 432_000_000L) out[id] = t }
  return out
}

/**
 * "Picked for you" memory of the signed-in user's active profile (key `user|profile`): the titles
 * last shown, and those taken off the page (for good, or for the 5-day cool-down). Each dismissal
 * is stored here, then sent to the backend; a failed send waits for [retryPending].
 */
class PickedStateRepository(
  context: Context,
  private val authRepository: AuthRepository,
  profileRepository: ProfileRepository,
) {
  internal val appContext = context.applicationContext
  private val store = appContext.pickedStateDataStore
  private val client = PlaybackProgressApiClient("https://api.streaming.example")
  private val json = Json { ignoreUnknownKeys = true }
  private val serializer = MapSerializer(String.serializer(), PickedEntry.serializer())
  private val pendingSerializer = ListSerializer(PickedDismissalDto.serializer())
  internal val mutex = Mutex()
  internal var currentKey: String? = null
  /** The current key's last shown ids, read once per key. */
  internal var previousMemo: Set<String>? = null
  internal val _dismissed = MutableStateFlow<Set<String>>(emptySet())

  /** Ids kept off "Picked for you" for the current user and profile. */
  val dismissed: StateFlow<Set<String>> = _dismissed.asStateFlow()

  init {
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      combine(SessionUserIdFlow(authRepository.getSession()), ActiveProfileIdFlow(profileRepository.state), pickedKeyJoiner)
        .distinctUntilChanged()
        // The account's dismissals from other devices are merged before the key's mask is built.
        .onEach { key -> if (key != null) runCatching { pull(key) } }
        .collect(KeyChangeCollector(this@PickedStateRepository))
    }
  }

  /** Takes [id] off the page for the current key: for the 5-day cool-down, or for good when [permanent]. */
  suspend fun dismiss(id: String, permanent: Boolean = false) {
    val dto = mutex.withLock {
      val key = currentKey ?: return
      PickedDismissalDto(key, id, System.currentTimeMillis(), permanent).also {
        update(key) { e -> e.with(it) }
        _dismissed.value = activeRemovals(key).keys
      }
    }
    pushDismissal(dto)
  }

  /** The ids shown on the current key's last page, which the next page's draw discounts. */
  suspend fun previousShown(): Set<String> = mutex.withLock {
    previousMemo ?: currentKey?.let { entries()[it]?.shown?.toSet() }.orEmpty().also { previousMemo = it }
  }

  /** Remembers [ids] as the current key's shown page. */
  suspend fun recordShown(ids: List<String>) {
    mutex.withLock {
      val key = currentKey ?: return
      update(key) { it.copy(shown = ids) }
      previousMemo = ids.toSet()
    }
  }

  /** Sends the queued dismissals; those that fail again stay queued. */
  suspend fun retryPending() {
    val sent = pending(store.data.first()).filter { send(it) }
    if (sent.isEmpty()) return
    store.edit { it[PENDING] = json.encodeToString(pendingSerializer, pending(it) - sent.toSet()) }
  }

  /** Forgets every key's state and the queue, as at sign-out. */
  suspend fun clear() {
    mutex.withLock {
      clearPickedState()
      store.edit { it.remove(PENDING) }
      previousMemo = null
      _dismissed.value = emptySet()
    }
  }

  internal suspend fun activeRemovals(key: String, now: Long = System.currentTimeMillis()): Map<String, Long> =
    activeRemovalsOf(entries()[key] ?: PickedEntry(), now)

  /** Sends [dto]; a failed send is queued. */
  internal suspend fun push(dto: PickedDismissalDto) {
    if (!send(dto)) store.edit { it[PENDING] = json.encodeToString(pendingSerializer, pending(it) + dto) }
  }

  /** Merges the backend's dismissals for [key]; local ones the backend lacks are sent to it. */
  private suspend fun pull(key: String) {
    val remote = client.getDismissals(accessToken(), key)
    val local = mutex.withLock {
      val entry = entries()[key] ?: PickedEntry()
      update(key) { remote.fold(it) { e, dto -> e.with(dto) } }
      entry.dismissed.map { PickedDismissalDto(key, it, 0L, permanent = true) } +
        entry.removedAt.map { (id, at) -> PickedDismissalDto(key, id, at) }
    }
    for (dto in local) if (remote.none { it.itemId == dto.itemId && it.permanent == dto.permanent }) pushPulledDismissal(dto)
  }

  private suspend fun entries(): Map<String, PickedEntry> =
    store.data.first()[KEY]?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

  private suspend fun update(key: String, change: (PickedEntry) -> PickedEntry) {
    val all = entries()
    store.savePickedRaw(json.encodeToString(serializer, all + (key to change(all[key] ?: PickedEntry()))))
  }

  private fun PickedEntry.with(dto: PickedDismissalDto): PickedEntry =
    if (dto.permanent) copy(dismissed = (dismissed + dto.itemId).distinct())
    else copy(removedAt = removedAt + (dto.itemId to maxOf(dto.removedAt, removedAt[dto.itemId] ?: 0L)))

  private suspend fun send(dto: PickedDismissalDto): Boolean = try {
    client.putDismissal(accessToken(), dto)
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

  private fun pending(prefs: Preferences): List<PickedDismissalDto> =
    prefs[PENDING]?.let { runCatching { json.decodeFromString(pendingSerializer, it) }.getOrNull() }.orEmpty()

  internal companion object {
    val KEY = stringPreferencesKey("picked_state")
    private val PENDING = stringPreferencesKey("pending")
  }
}
