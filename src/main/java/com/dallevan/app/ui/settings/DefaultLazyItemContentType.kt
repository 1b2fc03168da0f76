/*
 * Content-type function that returns null for every item it receives.
 */
package com.dallevan.app.ui.settings

internal object DefaultLazyItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
