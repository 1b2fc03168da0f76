// Stand-in for LibVLC's MediaPlayer, used by tests and the start harness in place of the real AAR,
// whose native libraries can't load here. Not part of the app. It "plays" its Media by the clock:
// the position runs on SystemClock while playing, and it sends the events the app listens to
// (Buffering, LengthChanged, ESAdded, Playing, Paused, EndReached, Stopped) on the main thread, as
// LibVLC does. One media offers two audio tracks and one subtitle track; a subtitle slave adds one
// more, named after its file.
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(libVlc: ILibVLC) {
    class TrackDescription(@JvmField val id: Int, @JvmField val name: String)

    class Event(type: Int, private val arg: Long = 0L, private val argf: Float = 0f) : AbstractVLCEvent(type) {
        val lengthChanged: Long get() = arg
        val timeChanged: Long get() = arg
        val buffering: Float get() = argf

        companion object {
            const val Opening = 258
            const val Buffering = 259
            const val Playing = 260
            const val Paused = 261
            const val Stopped = 262
            const val EndReached = 265
            const val EncounteredError = 266
            const val TimeChanged = 267
            const val LengthChanged = 273
            const val ESAdded = 276
            const val ESSelected = 278
        }
    }

    interface EventListener : AbstractVLCEvent.Listener<Event>

    private val handler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var media: Media? = null
    private var opened = false
    private var playing = false
    private var base = 0L
    private var since = 0L
    private var audio = -1
    private var spu = -1
    private val slaves = mutableListOf<TrackDescription>()
    private val end = Runnable {
        if (playing) {
            base = length
            playing = false
            emit(Event(Event.EndReached))
        }
    }

    val time: Long get() = if (playing) minOf(length, base + SystemClock.uptimeMillis() - since) else base
    val length: Long get() = if (opened) Media.LENGTH_MS else 0L
    val isPlaying: Boolean get() = playing

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setMedia(media: IMedia?) {
        this.media = media as Media?
        opened = false
        base = this.media?.startMs ?: 0L
    }

    fun play() {
        if (playing || media == null) return
        if (!opened) {
            opened = true
            audio = 1
            emit(Event(Event.Opening))
            emit(Event(Event.Buffering, argf = 0f))
            emit(Event(Event.LengthChanged, Media.LENGTH_MS))
            emit(Event(Event.ESAdded))
            emit(Event(Event.Buffering, argf = 100f))
        }
        playing = true
        since = SystemClock.uptimeMillis()
        handler.postDelayed(end, (length - base).coerceAtLeast(0L))
        emit(Event(Event.Playing))
    }

    fun pause() {
        if (!playing) return
        base = time
        playing = false
        handler.removeCallbacks(end)
        emit(Event(Event.Paused))
    }

    fun stop() {
        handler.removeCallbacks(end)
        playing = false
        opened = false
        base = media?.startMs ?: 0L
        emit(Event(Event.Stopped))
    }

    fun setTime(time: Long): Long {
        val wasPlaying = playing
        if (wasPlaying) handler.removeCallbacks(end)
        base = time.coerceIn(0L, length)
        since = SystemClock.uptimeMillis()
        if (wasPlaying) handler.postDelayed(end, length - base)
        return base
    }

    fun getAudioTracks(): Array<TrackDescription>? =
        if (!opened) null else arrayOf(TrackDescription(-1, "Disable"), TrackDescription(1, "English"), TrackDescription(2, "Français"))

    fun getAudioTrack(): Int = audio

    fun setAudioTrack(id: Int): Boolean = select { audio = id }

    fun getSpuTracks(): Array<TrackDescription>? =
        if (!opened) null else arrayOf(TrackDescription(-1, "Disable"), TrackDescription(3, "English")) + slaves

    fun getSpuTrack(): Int = spu

    fun setSpuTrack(id: Int): Boolean = select { spu = id }

    /** A subtitle file at [uri] becomes a subtitle track (selected when [select]); other slave types are refused. */
    fun addSlave(type: Int, uri: Uri, select: Boolean): Boolean {
        if (type != IMedia.Slave.Type.Subtitle) return false
        val track = TrackDescription(4 + slaves.size, uri.lastPathSegment ?: uri.toString())
        slaves += track
        emit(Event(Event.ESAdded))
        if (select) setSpuTrack(track.id)
        return true
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: DisplayManager?, subtitles: Boolean, textureView: Boolean) = Unit

    fun detachViews() = Unit

    fun release() {
        stop()
        listener = null
    }

    private fun select(set: () -> Unit): Boolean {
        if (!opened) return false
        set()
        emit(Event(Event.ESSelected))
        return true
    }

    private fun emit(event: Event) {
        handler.post { listener?.onEvent(event) }
    }
}
