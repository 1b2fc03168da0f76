package com.dallevan.app.data.torrent

import java.io.IOException

/** Torrent streaming failure tagged with its [TorrentErrorKind]. */
class TorrentStreamException(
    val kind: TorrentErrorKind,
    override val message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
