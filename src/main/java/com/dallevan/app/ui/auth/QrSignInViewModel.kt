/*
 * Drives QR sign-in as one cancellable coroutine kept in session: it creates a QR session,
 * publishes its activation URL as Ready, then polls every two seconds until the backend reports
 * Completed or Expired. Expiry restarts the whole cycle with a new code; completion leads to the
 * first-sync choice or straight to authenticated. pollingDegraded runs beside the UI state, so
 * failing polls can be flagged while the code stays on screen. The first session starts from init,
 * so the screen never has to call anything to begin.
 */
package com.dallevan.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.auth.QrPollOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * QR sign-in: opens a QR session on the backend, shows its activation URL and polls until a phone
 * approves it (a new code when one expires), then asks the first-sync choice when one is owed.
 * [intent] ("login" or "register") comes from the route.
 */
class QrSignInViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    private val container = (application as DalleVanApplication).container

    val intent: String? = savedStateHandle["intent"]

    private val _uiState = MutableStateFlow<QrUiState>(QrUiState.Loading)
    val uiState: StateFlow<QrUiState> = _uiState.asStateFlow()

    /** True while polls fail (no connection); the code stays up. */
    private val _pollingDegraded = MutableStateFlow(false)
    val pollingDegraded: StateFlow<Boolean> = _pollingDegraded.asStateFlow()

    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    private var session: Job? = null

    init {
        startNewQrSession()
    }

    fun startNewQrSession() {
        // Cancelling the previous job first keeps at most one poll loop running. On expiry the
        // loop calls this from inside its own job, cancelling itself, which is why that caller
        // returns right after.
        session?.cancel()
        session = viewModelScope.launch {
            _uiState.value = QrUiState.Loading
            _pollingDegraded.value = false
            val info = try {
                container.authRepository.createQrSession()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = QrUiState.Error("Couldn't start sign-in. Check your connection and try again.")
                return@launch
            }
            _uiState.value = QrUiState.Ready(info.activationUrl)
            while (true) {
                delay(POLL_INTERVAL_MS)
                val outcome = try {
                    container.authRepository.pollQrSession(info.token)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A thrown poll becomes null and sets the degraded flag, and any non-null outcome
                // clears it; either way the loop keeps polling.
                _pollingDegraded.value = outcome == null
                if (outcome is QrPollOutcome.Completed) break
                if (outcome is QrPollOutcome.Expired) {
                    startNewQrSession()
                    return@launch
                }
            }
            // needsMigrationChoice answers false when its own check fails, so a failed check signs
            // the user straight in.
            if (container.needsMigrationChoice()) _uiState.value = QrUiState.MigrationChoice
            else _authenticated.value = true
        }
    }

    fun onSyncChosen() = finishFirstSync(keepLocal = true)

    fun onStartFreshChosen() = finishFirstSync(keepLocal = false)

    private fun finishFirstSync(keepLocal: Boolean) {
        viewModelScope.launch {
            _uiState.value = QrUiState.Loading
            container.firstSync(keepLocal)
            _authenticated.value = true
        }
    }

    private companion object {
        /**
         * Time between polls; the first poll also waits this long after the code appears.
         */
        const val POLL_INTERVAL_MS = 2_000L
    }
}
