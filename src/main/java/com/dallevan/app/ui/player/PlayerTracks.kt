package com.dallevan.app.ui.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.data.addon.AddonSubtitle
import com.dallevan.app.ui.player.overlay.menuLabel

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

/** Adds the add-on's [subtitle] to the playing item as a side-loaded track, at the same position. */
internal fun sideLoadSubtitle(player: ExoPlayer, subtitle: AddonSubtitle) {
    val item = player.currentMediaItem ?: return
    val config = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
        .setId(subtitle.url)
        .setMimeType(if (subtitle.url.substringBefore('?').endsWith(".vtt")) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
        .setLanguage(subtitle.languageCode)
        .setLabel(subtitle.menuLabel)
        .build()
    val loaded = item.localConfiguration?.subtitleConfigurations.orEmpty()
    player.setMediaItem(item.buildUpon().setSubtitleConfigurations(loaded + config).build(), player.currentPosition)
    player.prepare()
}

/** The option of the side-loaded subtitle [url] (its id, after the player's source prefix), once the player lists it. */
internal fun List<SubtitleTrackOption>.sideLoaded(url: String): SubtitleTrackOption? =
    firstOrNull { it.trackGroup?.getFormat(it.trackIndex ?: 0)?.id?.endsWith(url) == true }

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
