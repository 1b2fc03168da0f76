/*
 * Serializable group of cached content items, identified by an id and labelled with a title.
 */
package com.dallevan.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedHomeSection(
    val id: String,
    val title: String,
    val items: List<CachedContent>,
)
