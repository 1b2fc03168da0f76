/*
 * An index callback that ignores its argument and does nothing.
 */
package com.dallevan.app.ui.browse

/**
 * 空回调，忽略传入的下标。
 */
internal object NoOpIndexCallback : (Int) -> Unit {
    override fun invoke(index: Int) {}
}
