/*
 * Quality choices pair a display label with a height cap; AUTO uses Int.MAX_VALUE.
 */
package com.obreza.app

enum class VideoQuality(val displayName: String, val maxHeight: Int) {
    AUTO("Automatic", Int.MAX_VALUE),
    DATA_SAVER("Data saver (480p)", 480),
    HD("HD (720p)", 720),
    FULL_HD("Full HD (1080p)", 1080)
}
