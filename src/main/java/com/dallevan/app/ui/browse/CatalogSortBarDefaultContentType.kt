/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.dallevan.app.ui.browse

object CatalogSortBarDefaultContentType : Function1<Any?, Nothing?
> {
    override operator fun invoke(p0: Any?): Nothing? {
        return null
    }
}
