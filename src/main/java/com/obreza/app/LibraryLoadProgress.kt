/*
 * Holds the progress of a library load and turns it into an optional fraction and a short text for
 * display.
 */
package com.obreza.app

data class LibraryLoadProgress(
    val stage: String = "Opening saved library",
    val bytes: Long = 0,
    val total: Long = -1,
    val items: Int = 0
) {
    /**
     * Null when total is unknown (-1 by default) or zero. For example, 5 of 10 bytes gives 0.5.
     */
    val fraction: Float?
        get() = if (total > 0) (bytes.toFloat() / total).coerceIn(0f, 1f) else null

    val detail: String
        get() = when {
            bytes > 0 -> "%.1f MB%s".format(
                java.util.Locale.US,
                bytes / 1_048_576.0,
                if (total > 0) " / %.1f MB".format(java.util.Locale.US, total / 1_048_576.0) else ""
            )

            items > 0 -> "%,d items".format(java.util.Locale.US, items)
            else -> "Channels, movies & series"
        }
}
