/*
 * Maps a list index to the content type of the item at that index.
 */
package com.dallevan.app.ui.settings

internal class ContentTypeLookup1(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
