/*
 * A row's focus callback that writes its index into the shared focusedRowIndex on gaining focus
 * and ignores focus loss.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState

/**
 * 行获焦时记录当前聚焦行下标，失焦时不处理。
 */
internal class FocusedRowSetter(
    private val index: Int,
    private val focusedRowIndex: MutableState<Int>,
) : (Boolean) -> Unit {

    override fun invoke(focused: Boolean) {
        if (focused) {
            focusedRowIndex.value = index
        }
    }
}
