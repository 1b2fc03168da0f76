/*
 * Optional file index, name, season and episode, each null unless given.
 */
package com.dallevan.app.data.torrent

data class FileHint(
    val fileIdx: Int? = null,
    val filename: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
)
