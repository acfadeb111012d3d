/*
 * Lists four stream output formats, each carrying a human-readable display name.
 */
package com.obreza.app

enum class StreamOutputFormat(val displayName: String) {
    AUTO("Auto Detect (Server Default)"),
    MPEG_TS("MPEG-TS (.ts) - Best for Live TV"),
    HLS("HLS (.m3u8) - Adaptive Bitrate"),
    DASH("DASH - Dynamic Streaming")
}
