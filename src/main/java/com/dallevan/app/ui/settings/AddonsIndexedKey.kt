/*
 * Adapts a key function of index and item into an index-only lookup that reads the item from the
 * list.
 */
package com.dallevan.app.ui.settings

internal class AddonsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
