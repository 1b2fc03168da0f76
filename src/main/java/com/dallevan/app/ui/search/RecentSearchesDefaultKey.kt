package com.dallevan.app.ui.search

// Default content type: no item has one.
private object RecentSearchesDefaultKey : (String) -> Any? {
    /**
     * Returning null for every query gives all rows one shared content type.
     */
    override fun invoke(p1: String): Any? = null
}
