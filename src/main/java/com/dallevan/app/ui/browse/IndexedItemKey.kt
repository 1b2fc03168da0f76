/*
 * Returns key(index, items[index]), so an index outside items throws.
 */
package com.dallevan.app.ui.browse

/**
 * 按下标取列表项对应的 key。
 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
