/*
 * An index callback that stores each index it receives in lastFocusedItemIndex, overwriting the
 * previous value.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState

/**
 * 记录最后获焦的列表项下标。
 */
internal class LastFocusedIndexSetter(
    private val lastFocusedItemIndex: MutableState<Int>,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        lastFocusedItemIndex.value = index
    }
}
