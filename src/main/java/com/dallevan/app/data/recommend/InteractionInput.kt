package com.dallevan.app.data.recommend

/** A local interaction with an item; defaults are neutral. */
public data class InteractionInput(
    val id: String,
    val title: String,
    val feedback: Feedback? = null,
    val completed: Boolean = false,
    val inWatchlist: Boolean = false,
)
