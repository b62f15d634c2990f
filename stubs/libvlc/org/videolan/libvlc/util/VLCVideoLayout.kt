// Stand-in for LibVLC's video layout (a JVM cannot load LibVLC's Android natives): an empty frame, as the
// stand-in renders nothing.
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
