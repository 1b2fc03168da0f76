/*
 * Holds hero content and sections with a millisecond cache timestamp, serializable through
 * kotlinx.serialization.
 */
package com.dallevan.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedHome(
    val hero: List<CachedContent>,
    val sections: List<CachedHomeSection>,
    val cachedAtMillis: Long,
)
