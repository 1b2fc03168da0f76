package com.dallevan.app.ui.search

import androidx.compose.ui.focus.FocusState

/** Reports [rowKey] to [onRowFocused] when the result row gains focus. */
internal class ResultRowFocusListener(
    private val onRowFocused: (String) -> Unit,
    private val rowKey: String,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus reports nothing, so the last focused key is kept.
        if (state.hasFocus) onRowFocused(rowKey)
    }
}
