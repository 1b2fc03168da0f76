package com.dallevan.app.data.stats

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dallevan.app.util.Iso8601
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Devuelve el último reinicio entre el local y uno recibido del otro extremo.
 */
fun laterReset(local: Long?, remote: Long?): Long? = when {
    // A null side never wins over a value: laterReset(null, 5) is 5, and laterReset(3, 7) is 7.
    local == null -> remote
    remote == null -> local
    else -> maxOf(local, remote)
}

private val Context.statsResetDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "mango_stats_reset")

/**
 * Marca de reinicio de las estadísticas, persistida como instante en DataStore.
 */
class StatsResetRepository(context: Context) {

    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed launch from cancelling the scope for later resets.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _resetAtMs = MutableStateFlow<Long?>(null)
    val resetAtMs: StateFlow<Long?> = _resetAtMs.asStateFlow()

    /**
     * Se invoca tras un reinicio local.
     */
    @Volatile
    var onLocalChange: (() -> Unit)? = null

    init {
        scope.launch {
            // El valor en memoria se toma después de leer el DataStore local, así
            // captura un reinicio aplicado antes o durante la lectura y nunca
            // queda retrasado por la carrera.
            val persisted = readPersisted()
            _resetAtMs.update { laterReset(it, persisted) }
        }
    }

    /** Reinicia las estadísticas. [now] permite fijar el instante. */
    fun reset(now: Long = System.currentTimeMillis()) {
        // Se combina con el valor actual para no retroceder ante un reinicio
        // remoto más reciente.
        scope.launch {
            update(laterReset(_resetAtMs.value, now))
            // Runs only after the local update has been persisted, and never for remote or cleared
            // resets.
            onLocalChange?.invoke()
        }
    }

    /**
     * Aplica el reinicio enviado por la otra pantalla. Un instante ilegible se ignora.
     */
    suspend fun applyRemote(iso: String?) {
        // A parse failure becomes null, which laterReset treats as no remote reset.
        val remote = iso?.let { runCatching { Iso8601.parseToEpochMillis(it) }.getOrNull() }
        // Combina con lo que ya hay en memoria; solo persiste si cambia.
        val next = laterReset(_resetAtMs.value, remote)
        // An unreadable or null instant leaves next equal to the current value, so nothing is
        // written to DataStore.
        if (next != _resetAtMs.value) update(next)
    }

    /**
     * Instante local serializado en ISO-8601, o null si nunca se reinició.
     */
    fun isoOrNull(): String? = _resetAtMs.value?.let(Iso8601::format)

    /** Olvida el reinicio. No borra el historial. */
    suspend fun resetAll() = update(null)

    private suspend fun update(next: Long?) {
        // Memory changes before the disk write, so readers of resetAtMs see the new instant at
        // once.
        _resetAtMs.value = next
        withContext(Dispatchers.IO) {
            appContext.statsResetDataStore.edit { prefs ->
                if (next == null) prefs.remove(KEY) else prefs[KEY] = next
            }
        }
    }

    private suspend fun readPersisted(): Long? =
        appContext.statsResetDataStore.data.first()[KEY]

    // Instante del reinicio en epoch millis.
    private companion object {
        val KEY = longPreferencesKey("stats_reset_at_ms")
    }
}
