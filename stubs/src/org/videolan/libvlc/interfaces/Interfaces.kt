// Stand-in for LibVLC's interfaces (org.videolan.libvlc.interfaces), used by tests and the start
// harness in place of the real AAR, whose native libraries can't load here. Not part of the app.
// Only what the app's calls go through: ILibVLC, IMedia (with the slave types), and the event base
// with its listener.
package org.videolan.libvlc.interfaces

interface ILibVLC

interface IMedia {
    class Slave {
        object Type {
            const val Subtitle = 0
        }
    }
}

abstract class AbstractVLCEvent(@JvmField val type: Int) {
    interface Listener<T : AbstractVLCEvent> {
        fun onEvent(event: T)
    }
}
