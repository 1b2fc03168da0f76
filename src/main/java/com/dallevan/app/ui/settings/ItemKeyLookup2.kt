/*
 * Turns an index into its item's key through the wrapped function.
 */
package com.dallevan.app.ui.settings

internal class ItemKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
