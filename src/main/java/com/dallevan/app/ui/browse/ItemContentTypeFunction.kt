package com.dallevan.app.ui.browse

import com.dallevan.app.data.model.Content

/**
 * Content type lookup; every item uses the default (null) content type.
 */
private class ItemContentTypeFunction(
    private val items: List<Content>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indices still throw here, as with the key lookup.
        items[index]
        return null
    }
}
