// Stand-in for LibVLC's VLCUtil and VLCVideoLayout, used by tests and the start harness in place
// of the real AAR, whose native libraries can't load here. Not part of the app. Every CPU counts
// as compatible; the video layout is an empty FrameLayout.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

object VLCUtil {
    @JvmStatic
    fun hasCompatibleCPU(context: Context): Boolean = true
}

class VLCVideoLayout(context: Context) : FrameLayout(context)
