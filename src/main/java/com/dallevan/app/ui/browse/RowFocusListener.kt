package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Records [rowIndex] as the focused grid row when the row gains focus. */
internal fun RowFocusListener(rowIndex: Int, focusedGridRowIndex: MutableState<Int?>): (FocusState) -> Unit {
    // Only gaining focus updates the index. Losing focus keeps the last row recorded.
    return { focus ->
        if (focus.hasFocus) focusedGridRowIndex.value = rowIndex
    }
}
