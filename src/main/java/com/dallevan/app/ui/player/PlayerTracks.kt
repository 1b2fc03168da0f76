package com.dallevan.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

/** Plays [option]'s audio track. */
internal fun selectAudioTrack(player: ExoPlayer, option: AudioTrackOption) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(option.trackGroup, option.trackIndex))
        .build()
}

/** Shows [option]'s subtitles; the option without a track group ("Off") hides them. */
internal fun selectSubtitleTrack(player: ExoPlayer, option: SubtitleTrackOption) {
    val group = option.trackGroup
    val builder = player.trackSelectionParameters.buildUpon()
    player.trackSelectionParameters = if (group == null) {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    } else {
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group, option.trackIndex ?: 0))
            .build()
    }
}

/** Locks the video to [option]'s track; the option without a track group ("Auto") adapts again. */
internal fun selectQuality(player: ExoPlayer, option: QualityOption) {
    val group = option.trackGroup
    val builder = player.trackSelectionParameters.buildUpon()
    player.trackSelectionParameters = if (group == null) {
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
    } else {
        builder.setOverrideForType(TrackSelectionOverride(group, option.trackIndex ?: 0)).build()
    }
}
