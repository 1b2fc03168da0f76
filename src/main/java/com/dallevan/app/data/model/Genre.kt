package com.dallevan.app.data.model

/** One genre of a title, shown by [name]. */
data class Genre(val name: String)
