package com.dallevan.app.data.stats

/** Un título del ranking de "Tu top": título, su tiempo total y n.º de entradas. */
data class TopTitle(
    val title: String,
    val posterUrl: String?,
    val isMovie: Boolean,
    val watchedMs: Long,
    val parts: Int,
)
