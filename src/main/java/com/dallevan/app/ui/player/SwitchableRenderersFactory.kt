package com.dallevan.app.ui.player

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dallevan.app.data.model.PlayerPreferences
import java.util.Locale

/**
 * A [DefaultRenderersFactory] whose audio sink is wrapped in a [SwitchableAudioSink],
 * so format support follows the current [AudioOutputSettings].
 */
private class SwitchableRenderersFactory(
    context: Context,
    private val settings: AudioOutputSettings,
) : DefaultRenderersFactory(context) {

    /**
     * The downmix limit is passed as a lambda, so each call reads the current channelMode rather
     * than the value at build time.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? {
        // The platform sink, with a DownmixAudioProcessor limited to the selected
        // channel mode's maximum channel count.
        val delegate = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(
                arrayOf<AudioProcessor>(DownmixAudioProcessor { settings.channelMode.maxChannels }),
            )
            .build()
        // Wrapping the built sink lets the passthrough and channel checks run before the platform
        // sink's own format checks.
        return SwitchableAudioSink(delegate, settings)
    }
}

/** Read timeout for a torrent's local stream, whose pieces may still be downloading. */
private const val TORRENT_READ_TIMEOUT_MS = 60_000

/**
 * The built-in player: audio through a [SwitchableRenderersFactory] on [settings], Dolby Vision
 * decoders only while [dolbyVision] is on (else the base layer plays), subtitles in the profile's
 * language when subtitles are on, and a longer read timeout for a torrent's local stream.
 */
internal fun buildExoPlayer(
    context: Context,
    preferences: PlayerPreferences,
    settings: AudioOutputSettings,
    dolbyVision: DolbyVisionSwitch,
    isTorrent: Boolean,
): ExoPlayer {
    val renderers = SwitchableRenderersFactory(context, settings).setMediaCodecSelector { mimeType, secure, tunneling ->
        if (!dolbyVision.enabled && mimeType == MimeTypes.VIDEO_DOLBY_VISION) emptyList()
        else MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
    }
    val http = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setReadTimeoutMs(if (isTorrent) TORRENT_READ_TIMEOUT_MS else DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
    val player = ExoPlayer.Builder(context, renderers)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http)))
        .build()
    if (preferences.subtitlesEnabled) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguage(preferences.defaultSubtitleLanguage ?: Locale.getDefault().language)
            .build()
    }
    return player
}
