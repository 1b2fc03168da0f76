/*
 * Looks up the item at an index and returns its key.
 */
package com.dallevan.app.ui.settings

internal class ItemKeyLookup3(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
