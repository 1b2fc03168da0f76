package com.dallevan.app.data.recommend

/** One unit of user evidence. */
public data class Interaction(
    val id: String,
    val title: String,
    val kind: SignalKind,
    val weight: Double,
)
