/*
 * Maps a list index to the key of that index's item.
 */
package com.dallevan.app.ui.settings

internal class ItemKeyLookup1(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
