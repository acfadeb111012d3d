/*
 * The playback engines that settings and saved stream options can name, each with a label.
 */
package com.obreza.app

enum class PlayerEngine(val displayName: String) {
    AUTO("Auto"),
    EXOPLAYER("ExoPlayer"),
    VLC("VLC")
}
