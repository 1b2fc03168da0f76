/*
 * Turns a key function that takes an index and an item into an index-only key lookup.
 */
package com.dallevan.app.ui.home

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
