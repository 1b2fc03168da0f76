/*
 * Key function that ignores its item and always returns null.
 */
package com.dallevan.app.ui.settings

internal object DefaultLazyItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
