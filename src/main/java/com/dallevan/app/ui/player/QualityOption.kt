/*
 * Describes one selectable video quality, with its track location and selection state.
 */
package com.dallevan.app.ui.player

import androidx.media3.common.TrackGroup

data class QualityOption(
    val trackGroup: TrackGroup?,
    val trackIndex: Int?,
    val label: String,
    val height: Int?,
    val isSelected: Boolean,
)
