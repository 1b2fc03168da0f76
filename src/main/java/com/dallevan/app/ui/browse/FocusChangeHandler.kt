/*
 * Serves as one grid cell's focus callback: when the cell gains focus, it stores the cell's
 * content id, row and column in shared mutable state and clears the top-ten flag.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState
import com.dallevan.app.data.model.Content

/**
 * Remembers the focused grid cell and its content when a poster gains focus.
 */
internal class FocusChangeHandler(
    private val content: Content,
    private val rowIndex: Int,
    private val colIndex: Int,
    private val lastFocusInTopTen: MutableState<Boolean>,
    private val lastFocusedContentId: MutableState<String?>,
    private val targetRowIndex: MutableState<Int>,
    private val targetColIndex: MutableState<Int?>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        // Losing focus writes nothing, so the last focused cell stays recorded.
        if (focused) {
            lastFocusInTopTen.value = false
            lastFocusedContentId.value = content.id
            targetRowIndex.value = rowIndex
            targetColIndex.value = colIndex
        }
    }
}
