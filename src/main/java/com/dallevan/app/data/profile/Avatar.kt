package com.dallevan.app.data.profile

/**
 * An avatar preset. A profile's `avatar` field holds one of these ids;
 * [label] and [res] describe how it is shown.
 */
data class Avatar(
    val id: String,
    val label: String,
    val res: Int,
)
