// Stand-in for LibVLC's IMedia (a JVM cannot load LibVLC's Android natives): only what the app calls.
package org.videolan.libvlc.interfaces

interface IMedia {
    /** A track added beside the media, such as a subtitle file. */
    class Slave(val type: Int, val uri: String) {
        object Type { const val Subtitle = 0; const val Audio = 1 }
    }
}
