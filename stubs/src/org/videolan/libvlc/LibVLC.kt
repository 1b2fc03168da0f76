// Stand-in for LibVLC's LibVLC and Media classes, used by tests and the start harness in place of
// the real AAR, whose native libraries can't load here. Not part of the app. A Media is a URI with
// the options added to it; every media is [Media.LENGTH_MS] long.
package org.videolan.libvlc

import android.content.Context
import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia

class LibVLC(context: Context, val options: List<String>) : ILibVLC {
    fun release() = Unit
}

class Media(libVlc: ILibVLC, val uri: Uri) : IMedia {
    val options = mutableListOf<String>()

    /** Where playback starts, from a ":start-time=seconds" option. */
    val startMs: Long
        get() = options.lastOrNull { it.startsWith(":start-time=") }
            ?.substringAfter('=')?.toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 0L

    fun addOption(option: String) {
        options += option
    }

    fun release() = Unit

    companion object {
        const val LENGTH_MS = 10 * 60_000L
    }
}
