package com.dallevan.app.ui.player

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * Wraps an [AudioSink] and reports non-PCM formats as unsupported when passthrough
 * is off, or when their channel count exceeds the selected channel mode's maximum.
 * Raw PCM stays supported.
 */
internal class SwitchableAudioSink(
    delegate: AudioSink,
    private val settings: AudioOutputSettings,
) : ForwardingAudioSink(delegate) {

    private fun blocked(format: Format): Boolean {
        // Raw PCM is checked first, so it stays playable even with passthrough off.
        if (format.sampleMimeType == MimeTypes.AUDIO_RAW) return false
        if (!settings.passthrough) return true
        // An unknown channel count (NO_VALUE) is never blocked by the channel limit.
        return format.channelCount != Format.NO_VALUE &&
            format.channelCount > settings.channelMode.maxChannels
    }

    override fun supportsFormat(format: Format): Boolean =
        !blocked(format) && super.supportsFormat(format)

    /**
     * Blocked formats are rejected before the delegate is asked.
     */
    override fun getFormatSupport(format: Format): Int =
        if (blocked(format)) AudioSink.SINK_FORMAT_UNSUPPORTED else super.getFormatSupport(format)
}
