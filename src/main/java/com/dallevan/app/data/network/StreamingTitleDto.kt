/*
 * Serializable record for one streaming title; year, rating, poster and backdrop may be absent,
 * and overview defaults to empty.
 */
package com.dallevan.app.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StreamingTitleDto(
    val imdbId: String,
    val type: String,
    val title: String,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
)
