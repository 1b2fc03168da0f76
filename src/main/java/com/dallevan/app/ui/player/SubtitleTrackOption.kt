/*
 * One subtitle choice; trackGroup and trackIndex may be null.
 */
package com.dallevan.app.ui.player

import androidx.media3.common.TrackGroup

data class SubtitleTrackOption(
    val trackGroup: TrackGroup?,
    val trackIndex: Int?,
    val label: String,
    val isSelected: Boolean,
)
