package com.dallevan.app.data.provider

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.homeRowPrefsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mango_home_row_prefs",
)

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
    // An oversized delta is clamped to the ends, so a row already at the edge returns null.
    val newIdx = (idx + delta).coerceIn(0, sub.lastIndex)
    if (newIdx == idx) return null
    sub.removeAt(idx)
    sub.add(newIdx, rowId)
    val subSet = subset.toSet()
    var k = 0
    // Subset slots are refilled in order: [a,x,b,c] with subset [a,b,c] and c moved by -1 gives
    // [a,x,c,b].
    return globalOrder.map { if (it in subSet) sub[k++] else it }
}
