package com.dallevan.app.data.profile

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.network.AccountApiClient
import com.dallevan.app.data.network.ApiException
import com.dallevan.app.data.network.ProfileCreateRequest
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Top-level delegate keeps one DataStore per file; two instances on one file fail.
 */
internal val Context.profileDataStore by preferencesDataStore(name = "mango_profiles")

/** Without Plus only the default profile is in use; with it, every profile. */
fun visibleProfiles(profiles: List<Profile>, plusActive: Boolean): List<Profile> =
    if (plusActive) profiles else profiles.filter { it.isDefault }

/** Set when Profiles is opened (ProfileRepository.askPick) and cleared by a pick or sign-out. */
@Volatile private var pickAsked = false

/**
 * A pick is owed when profiles are supported and none was chosen yet, with more than one in use or
 * Profiles opened.
 */
fun needsProfilePicker(supported: Boolean, visibleCount: Int, chosen: Boolean, asked: Boolean = pickAsked): Boolean =
    supported && !chosen && (visibleCount > 1 || asked)

/**
 * The signed-in account's viewer profiles and which one is watching. The server holds them; the
 * last list and active id are mirrored in `mango_profiles` so they show at once on the next start.
 * A pick counts for this run of the app only.
 */
class ProfileRepository(
    context: Context,
    private val authRepository: AuthRepository,
) {
    private val appContext = context.applicationContext
    private val api = AccountApiClient("https://tv-proxy.example")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private var stored: StoredProfiles? = null

    private val _state = MutableStateFlow(ProfilesState())
    val state: StateFlow<ProfilesState> = _state.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            authRepository.getSession().map { it?.user?.id }.distinctUntilChanged().collect { userId ->
                mutex.withLock {
                    val mirror = readStored()?.takeIf { it.userId == userId }
                    stored = userId?.let { mirror ?: StoredProfiles(it) }
                    // A guest has no profiles; an account without a mirror is ready once the server answers.
                    publish(ready = userId == null || mirror != null, chosen = false)
                }
                if (userId != null) refresh()
            }
        }
    }

    /** Reads the list from the server; a server without profiles leaves them unsupported. */
    suspend fun refresh() {
        val userId = stored?.userId ?: return
        val answer = runCatching { api.profiles(token()) }
        mutex.withLock {
            val current = stored?.takeIf { it.userId == userId } ?: return
            val error = answer.exceptionOrNull()
            when {
                error == null -> save(current.copy(supported = true, profiles = answer.getOrThrow().profiles))
                error is ApiException && error.code == 404 -> save(current.copy(supported = false, profiles = emptyList()))
                else -> publish(ready = true, problem = error.message)
            }
        }
    }

    suspend fun create(name: String, avatar: String, kids: Boolean, pin: String?): Profile {
        val created = call { api.createProfile(token(), ProfileCreateRequest(name.trim(), avatar, if (kids) "kids" else "adult", pin)) }
        edit { it.copy(profiles = it.profiles + created) }
        return created
    }

    /** Saves the form; a PIN-protected profile needs its [currentPin]. */
    suspend fun update(id: String, name: String, avatar: String, kids: Boolean, pin: PinChange, currentPin: String?): Profile {
        val changes = buildJsonObject {
            put("name", name.trim())
            put("avatar", avatar)
            put("kind", if (kids) "kids" else "adult")
            when (pin) {
                is PinChange.Set -> put("pin", pin.pin)
                PinChange.Remove -> put("pin", JsonNull)
                PinChange.Keep -> Unit
            }
            put("currentPin", currentPin)
        }
        val updated = call { api.updateProfile(token(), id, changes) }
        edit { state -> state.copy(profiles = state.profiles.map { if (it.id == id) updated else it }) }
        return updated
    }

    /** Deletes a profile; the watching one falls back to the default. */
    suspend fun delete(id: String, currentPin: String?) {
        call { api.deleteProfile(token(), id, currentPin) }
        edit { it.copy(profiles = it.profiles.filter { p -> p.id != id }) }
    }

    /** Opening Profiles asks for a pick, so the profile gate keeps the picker up until one is made. */
    fun askPick() {
        pickAsked = true
        publish(ready = _state.value.ready, chosen = false)
    }

    /** Leaving Profiles for Settings > Plus without a pick drops the ask. */
    fun dropPickAsk() {
        pickAsked = false
    }

    /** Makes [id] the watching profile; a PIN-protected one needs the right [pin] first. */
    suspend fun choose(id: String, pin: String? = null) {
        val profile = _state.value.profiles.firstOrNull { it.id == id }
            ?: throw ProfileException("That profile no longer exists.", ProfileException.Code.OTHER)
        if (profile.hasPin) call { api.verifyPin(token(), id, pin.orEmpty()) }
        mutex.withLock {
            pickAsked = false
            stored?.let { save(it.copy(activeId = id), chosen = true) }
        }
    }

    /** Forgets the mirrored profiles (at sign-out). */
    suspend fun clearMirror() {
        mutex.withLock {
            appContext.profileDataStore.edit { it.remove(KEY) }
            stored = null
            pickAsked = false
            publish(ready = true, chosen = false)
        }
    }

    private suspend fun edit(change: (StoredProfiles) -> StoredProfiles) {
        mutex.withLock { stored?.let { save(change(it)) } }
    }

    private suspend fun save(next: StoredProfiles, chosen: Boolean = _state.value.chosen) {
        // The watching profile falls back to the default when it is gone.
        val fixed = if (next.profiles.any { it.id == next.activeId }) next
            else next.copy(activeId = next.profiles.firstOrNull { it.isDefault }?.id ?: next.activeId)
        stored = fixed
        appContext.profileDataStore.edit { it[KEY] = json.encodeToString(StoredProfiles.serializer(), fixed) }
        publish(ready = true, chosen = chosen)
    }

    private fun publish(ready: Boolean, chosen: Boolean = _state.value.chosen, problem: String? = null) {
        val current = stored
        _state.value = ProfilesState(ready, current?.supported == true, current?.profiles.orEmpty(), current?.activeId ?: "main", chosen, problem)
        ActiveProfile.update(_state.value.active)
    }

    private suspend fun readStored(): StoredProfiles? = runCatching {
        appContext.profileDataStore.data.first()[KEY]?.let { json.decodeFromString(StoredProfiles.serializer(), it) }
    }.getOrNull()

    private suspend fun token(): String {
        if (!authRepository.ensureFreshSession()) throw ProfileException("Not signed in.", ProfileException.Code.OTHER)
        return authRepository.getCurrentSession()!!.accessToken
    }

    /** Turns the server's refusals into [ProfileException] codes. */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (error: ApiException) {
        val code = ProfileException.Code.entries.firstOrNull { it.name == error.message } ?: ProfileException.Code.OTHER
        val message = when (code) {
            ProfileException.Code.WRONG_PIN -> "Wrong PIN."
            ProfileException.Code.LOCKED -> "Too many wrong PINs. Try again in a few minutes."
            ProfileException.Code.PLUS_REQUIRED -> "More profiles are part of Plus."
            ProfileException.Code.LIMIT -> "This account has the most profiles it can have."
            ProfileException.Code.OTHER -> error.message ?: "Something went wrong."
        }
        throw ProfileException(message, code)
    }

    private companion object {
        val KEY = stringPreferencesKey("profiles_json")
    }
}
