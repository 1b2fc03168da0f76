package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content

/**
 * Key lookup for an indexed lazy list item.
 */
private class ItemKeyFunction(
    private val key: (Int, Content) -> Any,
    private val items: List<Content>,
) : (Int) -> Any {
    /**
     * Index must lie within items; out-of-range indices throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
