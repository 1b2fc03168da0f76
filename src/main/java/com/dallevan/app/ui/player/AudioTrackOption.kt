package com.dallevan.app.ui.player

import androidx.media3.common.TrackGroup

/** One audio track together with whether it is currently selected. */
data class AudioTrackOption(
  val trackGroup: TrackGroup,
  val trackIndex: Int,
  val label: String,
  val isSelected: Boolean,
)
