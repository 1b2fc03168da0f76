package com.dallevan.app.ui.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallevan.app.data.network.AccountApiHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

/** The backend's answer to GET /app/version. */
@Serializable
private data class AppVersionResponse(val version: String)

/** [latestVersion] is null until the backend answered (or when it could not be asked). */
data class UpdateState(
    val installedVersion: String,
    val latestVersion: String? = null,
    val dismissed: Boolean = false,
) {
    val updateAvailable: Boolean
        get() = latestVersion != null && isNewerVersion(latestVersion, installedVersion)
}

/** True when dotted version [candidate] is above [installed], part by part ("1.10" > "1.9"). */
fun isNewerVersion(candidate: String, installed: String): Boolean {
    val a = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}

/** Asks the backend for the latest app version once, against the installed one. */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val json = Json { ignoreUnknownKeys = true }
    private val _state = MutableStateFlow(
        UpdateState(
            installedVersion = application.packageManager
                .getPackageInfo(application.packageName, 0).versionName.orEmpty(),
        ),
    )
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // No answer (offline, backend down) means no prompt.
            val latest = runCatching { fetchLatestVersion() }.getOrNull()
            _state.update { it.copy(latestVersion = latest) }
        }
    }

    /** Hides the prompt for the rest of this run. */
    fun dismiss() {
        _state.update { it.copy(dismissed = true) }
    }

    private suspend fun fetchLatestVersion(): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("https://tv-proxy.example/app/version").build()
        AccountApiHttpClient.client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            json.decodeFromString(AppVersionResponse.serializer(), response.body?.string().orEmpty()).version
        }
    }
}
