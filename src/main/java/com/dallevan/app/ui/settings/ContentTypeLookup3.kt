/*
 * Looks up the item at an index and returns its content type.
 */
package com.dallevan.app.ui.settings

internal class ContentTypeLookup3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
