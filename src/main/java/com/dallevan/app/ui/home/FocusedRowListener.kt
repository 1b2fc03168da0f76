/*
 * Focus callback that stores its fixed row index in shared state; losing focus changes nothing.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState

internal class FocusedRowListener(
    private val index: Int,
    private val focusedRowIndex: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            focusedRowIndex.value = index
        }
    }
}
