package com.dallevan.app.ui.player

import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Suspending wrapper so primeSurroundOutput can be called from a coroutine.
 */
internal suspend fun primeSurroundOutputSuspended() {
    primeSurroundOutput()
}

/** Length of the 5.1 silence played by [primeSurroundOutput]. */
private const val PRIME_MS = 250

/**
 * Plays a short 5.1 silence and waits for it, so an HDMI receiver has switched to multichannel
 * output before the first seconds of a surround track. Does nothing where 5.1 can't be opened.
 */
internal fun primeSurroundOutput() {
    val rate = 48_000
    val bytes = rate * PRIME_MS / 1000 * 6 * 2
    val format = AudioFormat.Builder()
        .setSampleRate(rate)
        .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .build()
    val track = runCatching {
        AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STATIC).build()
    }.getOrNull() ?: return
    try {
        track.write(ByteArray(bytes), 0, bytes)
        track.play()
        Thread.sleep(PRIME_MS.toLong())
    } finally {
        track.release()
    }
}
