package com.dallevan.app.ui.settings

internal class AddonsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is looked up, but no content type is ever given.
    override fun invoke(index: Int): Any? {
        // An index outside items throws instead of returning null.
        return items[index]?.let { null }
    }
}
