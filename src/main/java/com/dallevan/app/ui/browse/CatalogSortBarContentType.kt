/*
 * Turns a per-sort content-type function into an index-based one by looking up the sort in items.
 */
package com.dallevan.app.ui.browse

class CatalogSortBarContentType(
	private val contentType: (CatalogSort) -> Any?,
	private val items: List<CatalogSort>
) : Function1<Int, Any?> {
	override operator fun invoke(p0: Int): Any? {
		return contentType.invoke(items[p0])
	}
}
