/*
 * Persists the home screen's row layout (order, hidden ids and collapsed ids) in a Preferences
 * DataStore and republishes it as a StateFlow that starts collecting when the repository is built.
 * Each setter replaces one key wholesale, and the flow then re-emits the mapped value.
 * reorderWithin computes a new global order that a caller can pass to setRowOrder.
 */
package com.dallevan.app.data.provider

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

private val Context.homeRowPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_home_row_prefs",
)

/** Stores the [HomeRowPreferences]; [preferences] holds the current ones. */
class HomeRowPreferencesRepository(context: Context) {
    private val store = context.applicationContext.homeRowPrefsDataStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Missing keys become empty values, and the flow holds a default HomeRowPreferences until the
    // first read arrives.
    val preferences: StateFlow<HomeRowPreferences> = store.data
        .map { prefs ->
            HomeRowPreferences(
                order = prefs[ORDER]?.split('\n')?.filter(String::isNotEmpty).orEmpty(),
                hiddenRowIds = prefs[HIDDEN].orEmpty(),
                collapsedRowIds = prefs[COLLAPSED].orEmpty(),
            )
        }
        .stateIn(scope, SharingStarted.Eagerly, HomeRowPreferences())

    suspend fun setRowOrder(order: List<String>) {
        store.edit { it[ORDER] = order.joinToString("\n") }
    }

    suspend fun setHiddenRows(ids: Set<String>) {
        store.edit { it[HIDDEN] = ids }
    }

    suspend fun setCollapsedRows(ids: Set<String>) {
        store.edit { it[COLLAPSED] = ids }
    }

    private companion object {
        val ORDER = stringPreferencesKey("row_order")
        val HIDDEN = stringSetPreferencesKey("hidden_rows")
        val COLLAPSED = stringSetPreferencesKey("collapsed_rows")
    }
}

/**
 * Сдвигает [rowId] на [delta] позиций внутри [subset] и раскладывает новый порядок подмножества
 * по тем местам в [globalOrder], которые занимают его ряды. Возвращает null, если порядок не изменился.
 */
fun reorderWithin(
    globalOrder: List<String>,
    subset: List<String>,
    rowId: String,
    delta: Int,
): List<String>? {
    val sub = subset.toMutableList()
    val idx = sub.indexOf(rowId)
    if (idx < 0) return null
    // The target index is clamped to the subset's bounds: with subset [a, b, c], moving c by +5
    // gives index 2, which equals idx, so the result is null.
    val newIdx = (idx + delta).coerceIn(0, sub.lastIndex)
    if (newIdx == idx) return null
    sub.removeAt(idx)
    sub.add(newIdx, rowId)
    val subSet = subset.toSet()
    var k = 0
    // Example: with global [x, a, y, b] and subset [a, b], moving b by -1 makes sub [b, a] and
    // returns [x, b, y, a].
    return globalOrder.map { if (it in subSet) sub[k++] else it }
}
