package com.dallevan.app.ui.home

import com.dallevan.app.data.model.HomeSection

/** A card to put focus back on: its row's index among the sections and its index in that row. */
internal data class FocusRestoreTarget(
    val rowIndex: Int,
    val itemIndex: Int,
)

/**
 * Where the card [itemId] of the row [sectionId] sits in [sections] now, or null when either id
 * is null or no longer there.
 */
internal fun findFocusRestoreTarget(
    sections: List<HomeSection>,
    sectionId: String?,
    itemId: String?,
): FocusRestoreTarget? {
    if (sectionId == null || itemId == null) return null
    val rowIndex = sections.indexOfFirst { it.id == sectionId }
    if (rowIndex < 0) return null
    val itemIndex = sections[rowIndex].items.indexOfFirst { it.id == itemId }
    if (itemIndex < 0) return null
    return FocusRestoreTarget(rowIndex, itemIndex)
}
