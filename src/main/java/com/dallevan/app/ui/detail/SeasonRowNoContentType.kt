package com.dallevan.app.ui.detail

// Default content type of the season row items: none.
object SeasonRowNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value or type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
