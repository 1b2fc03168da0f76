package com.dallevan.app.data.model

/** One row of titles. [id] is stable across loads and keys the row. */
data class HomeSection(
    val id: String,
    val title: String,
    val items: List<Content>,
    val style: RowStyle = RowStyle.STANDARD,
)
