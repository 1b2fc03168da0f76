/*
 * Content type function that returns null for any item it gets.
 */
package com.dallevan.app.ui.detail

object EpisodeRowNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
