package com.dallevan.app.ui.player

/**
 * The stage of a torrent playback as TorrentSourceHost shows it.
 */
internal enum class TorrentStage { LOADING, PLAYING, FAILED }
