/*
 * Exposes the account's profiles merged with Plus status, and turns repository writes into
 * ProfileResult values the screen can branch on. uiState combines the profile repository's state
 * with the Plus status, filters the profiles through visibleProfiles by whether Plus is active,
 * and holds a default ProfilesUiState until both sources emit. Construction triggers one
 * repository refresh. The choose, create, update and delete calls all pass through result(), so
 * none of them throws to the caller except on cancellation.
 */
package com.dallevan.app.ui.profiles

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.profile.PinChange
import com.dallevan.app.data.profile.ProfileException
import com.dallevan.app.data.profile.visibleProfiles
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The profile picker and editor: the account's profiles in use (Plus decides how many) and their writes. */
class ProfilesViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container
    private val repository = container.profileRepository

    /**
     * combine emits only after both sources have emitted once. Eagerly starts collecting at
     * construction rather than on the first subscriber.
     */
    val uiState: StateFlow<ProfilesUiState> =
        combine(repository.state, container.plusRepository.status) { state, plus ->
            ProfilesUiState(
                ready = state.ready,
                supported = state.supported,
                plus = plus.active,
                profiles = visibleProfiles(state.profiles, plus.active),
                activeId = state.activeId,
                chosen = state.chosen,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, ProfilesUiState())

    init {
        // Runs once per ViewModel instance. Later refreshes depend on the repository itself.
        viewModelScope.launch { repository.refresh() }
    }

    internal suspend fun choose(id: String, pin: String?) = result { repository.choose(id, pin) }

    internal suspend fun create(name: String, avatar: String, kids: Boolean, pin: String?) =
        result { repository.create(name, avatar, kids, pin) }

    internal suspend fun update(id: String, name: String, avatar: String, kids: Boolean, pin: PinChange, currentPin: String?) =
        result { repository.update(id, name, avatar, kids, pin, currentPin) }

    internal suspend fun delete(id: String, currentPin: String?) = result { repository.delete(id, currentPin) }

    /**
     * The block's return value is discarded; only success or failure matters. Cancellation is
     * rethrown so that leaving the screen doesn't show up as a failure. A ProfileException keeps
     * its message (empty if null) and code. Any other exception becomes the generic server message
     * with Code.OTHER.
     */
    private suspend fun result(block: suspend () -> Any): ProfileResult = try {
        block()
        ProfileResult.Ok
    } catch (e: CancellationException) {
        throw e
    } catch (e: ProfileException) {
        ProfileResult.Failed(e.message.orEmpty(), e.code)
    } catch (e: Exception) {
        ProfileResult.Failed("Can't reach the server. Try again.", ProfileException.Code.OTHER)
    }
}
