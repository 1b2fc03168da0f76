/*
 * Adapts a per-query content type function to index lookups; bad indexes throw.
 */
package com.dallevan.app.ui.search

private class RecentSearchesContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
