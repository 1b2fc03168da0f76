package com.dallevan.app.ui.player

/**
 * Private to this file, so only code here can use it.
 */
private enum class TorrentStage { LOADING, PLAYING, FAILED }
