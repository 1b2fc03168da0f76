/*
 * Turns a per-query key function into an index-based key lookup.
 */
package com.dallevan.app.ui.search

private class RecentSearchesKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
