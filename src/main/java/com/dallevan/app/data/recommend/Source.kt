package com.dallevan.app.data.recommend

/** The interaction a pick is credited to: the liked, finished or saved title [id]. */
data class Source(val id: String, val title: String, val kind: SignalKind)
