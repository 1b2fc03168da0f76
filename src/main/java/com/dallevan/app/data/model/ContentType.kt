package com.dallevan.app.data.model

/** Kind of a title. Stored by [name], so renaming an entry breaks stored data. */
enum class ContentType {
    MOVIE,
    TV_SHOW,
}
