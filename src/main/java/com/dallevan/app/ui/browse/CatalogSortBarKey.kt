/*
 * Gives the list key for an index by applying key to the sort at that position.
 */
package com.dallevan.app.ui.browse

class CatalogSortBarKey(
	private val key: (CatalogSort) -> Any,
	private val items: List<CatalogSort>
) : Function1<Int, Any> {
	override operator fun invoke(p0: Int): Any {
		return key.invoke(items[p0])
	}
}
