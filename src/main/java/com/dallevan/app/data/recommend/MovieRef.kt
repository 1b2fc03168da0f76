/*
 * Holds a movie id plus an optional provider id and content type.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.model.ContentType

data class MovieRef(
    val id: String,
    val providerId: String? = null,
    val type: ContentType? = null,
)
