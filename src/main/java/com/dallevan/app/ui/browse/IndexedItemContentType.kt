package com.dallevan.app.ui.browse

/**
 * 取下标对应的 content type（null 使用 Compose 默认）。
 */
class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Reads items[index] only so a stale index still throws. The result is always null.
        @Suppress("UNUSED_VARIABLE")
        val unused = items[index]
        return null
    }
}
