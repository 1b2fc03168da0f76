package com.dallevan.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * Folds 16-bit PCM with more channels than [maxChannels] (read at each configure) down to that
 * many: output channel o averages input channels o, o + max, o + 2 * max ... Inactive otherwise.
 */
internal class DownmixAudioProcessor(private val maxChannels: () -> Int) : BaseAudioProcessor() {

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        val max = maxChannels()
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount <= max) return AudioFormat.NOT_SET
        return AudioFormat(inputAudioFormat.sampleRate, max, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val inChannels = inputAudioFormat.channelCount
        val outChannels = outputAudioFormat.channelCount
        val frames = inputBuffer.remaining() / (2 * inChannels)
        val output = replaceOutputBuffer(frames * 2 * outChannels)
        val frame = ShortArray(inChannels)
        repeat(frames) {
            for (i in 0 until inChannels) frame[i] = inputBuffer.getShort()
            for (o in 0 until outChannels) {
                val folded = (o until inChannels step outChannels).map { frame[it].toInt() }
                output.putShort(folded.average().toInt().toShort())
            }
        }
        output.flip()
    }
}
