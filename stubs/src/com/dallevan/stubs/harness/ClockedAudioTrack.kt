// The TV's audio output, a device stand-in (Robolectric shadow) for the start harness and the player tests: it plays
// what the player wrote at real speed on the (fake) system clock, so playback takes the time it takes on a TV.
package com.dallevan.stubs.harness

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** The device's audio output: it plays what it was given at real speed on the (fake) clock. */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var lastMs = 0L

    @Implementation override fun play() = super.play().also { lastMs = SystemClock.elapsedRealtime() }

    @Implementation override fun flush() = super.flush().also { playedMs = 0 }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }

    // Holds half a second ahead of what it played, as a device's buffer does.
    @Implementation override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frame = 2 * track.channelCount
        val room = (track.sampleRate / 2 - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * frame
        return if (room <= 0) 0 else super.native_write_native_bytes(buffer, position, minOf(size, room), format, blocking)
    }
}
