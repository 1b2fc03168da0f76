package com.dallevan.app.ui.search

// Default content type: no item has one.
private object RecentSearchesDefaultContentType : (String) -> Any? {
    /**
     * Returning null for every query gives all rows one shared content type.
     */
    override fun invoke(query: String): Any? = null
}
