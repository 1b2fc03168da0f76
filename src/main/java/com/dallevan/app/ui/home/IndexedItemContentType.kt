package com.dallevan.app.ui.home

class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
