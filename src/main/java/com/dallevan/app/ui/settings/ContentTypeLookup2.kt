/*
 * Turns an index into its item's content type through the wrapped function.
 */
package com.dallevan.app.ui.settings

internal class ContentTypeLookup2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
