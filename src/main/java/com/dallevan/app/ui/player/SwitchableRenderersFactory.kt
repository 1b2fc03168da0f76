package com.dallevan.app.ui.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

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
