package com.dallevan.app.ui.player

/** Season/episode coordinates + title of one episode. */
data class NextEpisode(
  val season: Int,
  val episode: Int,
  val title: String,
)
